package com.evviren.nyarchives.contentful

class ContentfulURLBuilder {
    val baseURL: String = "https://content.example/api/"

    fun buildURL(command: String): String {
        // Plain concatenation, so a command starting with "/" produces a double slash.
        return baseURL + command
    }
}
