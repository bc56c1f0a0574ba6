/*
 * Holds a paragraph's line spacing together with its Android text alignment.
 */
package com.evviren.nyarchives.data.contrarian.style

import android.text.Layout

data class ParagraphStyle(val lineSpacing: Int, val alignment: Layout.Alignment)
