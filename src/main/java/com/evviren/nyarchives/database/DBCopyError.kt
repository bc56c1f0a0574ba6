/*
 * Exception with a fixed message that wraps whatever failure is passed as its cause.
 */
package com.evviren.nyarchives.database

class DBCopyError(cause: Throwable?): Exception("Unable to copy the database.", cause) {}
