package com.evviren.nyarchives.contentful

/** Unhandled error */
class UnknownRunnerError : Exception("Unknown Error") {
}
