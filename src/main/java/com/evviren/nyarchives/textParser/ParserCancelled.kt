/*
 * Thrown by ContentfulParser while it walks nodes once cancel() has been called.
 */
package com.evviren.nyarchives.textParser

class ParserCancelled() : Exception("Parsing was cancelled") {

}
