/*
 * Exception type for a missing network connection, with a fixed message.
 */
package com.evviren.nyarchives.utils

class NoConnectionError : Exception("No network connection") {
}
