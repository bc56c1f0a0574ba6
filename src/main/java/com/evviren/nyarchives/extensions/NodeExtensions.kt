/*
 * Checks on a jsoup Node's parent and next sibling node names. Each check answers false rather
 * than throwing when the neighbour is absent or the lookup fails.
 */
package com.evviren.nyarchives.extensions

import org.jsoup.nodes.Node

fun Node.isParentName(name: String): Boolean {
    return if (hasParent()) {
        return parent()?.nodeName() == name
    } else {
        false
    }
}

fun Node.isNextSiblingName(name: String): Boolean {
    return try {
        nextSibling()?.nodeName() == name
    } catch (e: Exception) {
        false
    }
}

fun Node.hasNextSibling(): Boolean {
    return try {
        nextSibling()
        if (nextSibling() != null)
            true
        else
            false
    } catch (e: Exception) {
        false
    }
}
