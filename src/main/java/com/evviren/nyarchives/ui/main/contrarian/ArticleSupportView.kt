/*
 * Declares views that re-measure and return their texts as Spannables.
 */
package com.evviren.nyarchives.ui.main.contrarian

import android.text.Spannable

interface ArticleSupportView {
    fun remeasure()
    fun extractTexts(): List<Spannable>
}
