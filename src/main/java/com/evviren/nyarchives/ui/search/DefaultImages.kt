/*
 * Pairs each default image kind with the string in its column property.
 */
package com.evviren.nyarchives.ui.search

enum class DefaultImages(val column: String) {
    NYATC("DefNYATC"),
    Songs("Songs")
}
