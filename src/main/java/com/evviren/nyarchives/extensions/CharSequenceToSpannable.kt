/*
 * Each extension copies the receiver into a new SpannableStringBuilder and passes it to spanText
 * with one span object. Each call returns a new builder, which is itself a CharSequence, so calls
 * can be chained to stack styles.
 */
package com.evviren.nyarchives.extensions

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.SuperscriptSpan
import com.evviren.nyarchives.textParser.span.CustomTypefaceSpan

/**
 * A fresh builder is made on every call, so the receiver itself is not modified.
 */
private fun CharSequence.toSpannable(): SpannableStringBuilder {
    return SpannableStringBuilder(this)
}

fun CharSequence.foregroundColor(color: Int): SpannableStringBuilder {
    return toSpannable().spanText(ForegroundColorSpan(color))
}
fun CharSequence.backgroundColor(color: Int): SpannableStringBuilder {
    return toSpannable().spanText(BackgroundColorSpan(color))
}
/**
 * The size is a multiplier of the current text size, e.g. 1.5f draws the text at one and a half
 * times that size.
 */
fun CharSequence.relativeSize(size: Float): SpannableStringBuilder {
    return toSpannable().spanText(RelativeSizeSpan(size))
}
fun CharSequence.supserscript(): SpannableStringBuilder {
    return toSpannable().spanText(SuperscriptSpan())
}
fun CharSequence.strike(): SpannableStringBuilder {
    return toSpannable().spanText(StrikethroughSpan())
}
fun CharSequence.typeface(typeface: Typeface?): SpannableStringBuilder {
    return toSpannable().spanText(CustomTypefaceSpan(typeface))
}
/**
 * The true flag reads the size as density-independent pixels, so 14 means 14dp rather than 14
 * physical pixels.
 */
fun CharSequence.absoluteSize(size: Int): SpannableStringBuilder {
    return toSpannable().spanText(AbsoluteSizeSpan(size, true))
}
