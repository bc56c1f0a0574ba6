/*
 * Maps the handled HTTP status numbers to named cases.
 */
package com.evviren.nyarchives.contentful

enum class StatusCode private constructor(val value: Int) {
    Success(200),
    UserNotValid(401),
    NoChange(304),
    	InvalidResponse(300);

    companion object {
        /**
         * first throws NoSuchElementException for an unlisted code such as 404.
         */
        fun from(findValue: Int): StatusCode = StatusCode.values().first { it.value == findValue }
    }


}
