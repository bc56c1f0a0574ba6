/*
 * Exception type whose message is always "Unable To Find Data".
 */
package com.evviren.nyarchives.data

class DataNotFoundError: Exception("Unable To Find Data")
