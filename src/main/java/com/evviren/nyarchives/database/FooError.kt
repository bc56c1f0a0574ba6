/*
 * Exception subclass with no message, no cause and no extra state.
 */
package com.evviren.nyarchives.database

class FooError : Exception()
