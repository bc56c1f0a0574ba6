package com.evviren.nyarchives.contentful

/** User credentials were not valid */
class UserNotValidException : java.lang.Exception("User is not a valid user") {
}
