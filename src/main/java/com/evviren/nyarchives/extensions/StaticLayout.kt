/*
 * Gives a layout's height as the bottom of its last line, or 0 with no lines.
 */
package com.evviren.nyarchives.extensions

import android.text.StaticLayout

val StaticLayout.measuredHeight: Int get() {
    return if (lineCount > 0) getLineBottom(lineCount - 1) else 0
}
