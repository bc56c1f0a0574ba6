/*
 * Swaps the paint's font for the given typeface when both measuring and drawing, keeping the
 * paint's current style such as bold or italic, or normal when none is set.
 */
package com.evviren.nyarchives.textParser.span

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class CustomTypefaceSpan(val font: Typeface?) : MetricAffectingSpan() {
    override fun updateMeasureState(textPaint: TextPaint) {
        update(textPaint)
    }

    override fun updateDrawState(textPaint: TextPaint?) {
        update(textPaint)
    }

    private fun update(tp: TextPaint?) {
        val fakeStyle = tp!!.typeface?.style ?: 0
        tp.typeface = Typeface.create(font, fakeStyle);
    }

}
