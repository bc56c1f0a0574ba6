/*
 * Exception whose message names the object and the field it lacks.
 */
package com.evviren.nyarchives.data

class JSONMissingFieldError(field: String, objectName: String) : Exception("$objectName is missng $field")
