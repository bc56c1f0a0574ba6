/*
 * An exception whose message is always "Invalid Response", with no further detail.
 */
package com.evviren.nyarchives.contentful

class InvalidResponseException : Exception("Invalid Response")
