/*
 * Builds request URLs by appending a command path to the base address from Servers.address.
 */
package com.evviren.nyarchives.contentful

import com.evviren.nyarchives.Servers

class ContentfulURLBuilder {
    val baseURL: String = Servers.address("https://content.example/api/")

    fun buildURL(command: String): String {
        return baseURL + command
    }
}
