/*
 * Exception type with a fixed message reporting that data was not found.
 */
package com.evviren.nyarchives.data

class InvalidData : Exception("Unable To Find Data")
