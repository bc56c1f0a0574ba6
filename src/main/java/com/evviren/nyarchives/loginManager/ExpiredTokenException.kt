package com.evviren.nyarchives.loginManager

/**
 * The sign-in server no longer takes the stored token, so the user has to sign in again.
 */
class ExpiredTokenException(cause: Exception? = null) : Exception("The token has expired", cause)
