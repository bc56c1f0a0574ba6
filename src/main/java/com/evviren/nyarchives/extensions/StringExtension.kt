/*
 * For example, "a/b" gives "b" and "a/" gives an empty string.
 */
package com.evviren.nyarchives.extensions

fun String.lastPathComponent(): String {
    return split("/").last()
}
