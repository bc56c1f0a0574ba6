/*
 * Lets a Rect test whether it contains a Point, and offsets a copy of a Point so the original is
 * left unchanged.
 */
package com.evviren.nyarchives.extensions

import android.graphics.Point
import android.graphics.Rect

fun Rect.contains(point: Point): Boolean {
    return contains(point.x, point.y)
}

fun Point.offsettedPoint(x: Int, y: Int): Point {
    return Point(this).apply { offset(x, y) }
}
