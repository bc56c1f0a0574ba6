/*
 * Removes elements of the replacement's exact runtime class, then appends the replacement at the
 * end.
 */
package com.evviren.nyarchives.extensions

fun <T : Any> MutableList<T>.replaceByType(replacement: T) {
    this.removeAll { it::class == replacement::class }
    this.add(replacement)
}
