package com.evviren.nyarchives.contentful

/** Request returned without change */
class NetworkErrorNoChanageException : Exception("No Change") {
}
