/*
 * Extensions return new spans built from the receiver's size, height or attributes and a scale
 * factor, leaving the receiver unchanged.
 */
package com.evviren.nyarchives.textParser.span

import android.text.style.AbsoluteSizeSpan

fun AbsoluteSizeSpan.scale(scale: Float): AbsoluteSizeSpan {
    // toInt truncates, so size 15 at scale 1.5 gives 22, not 23.
    return AbsoluteSizeSpan((size * scale).toInt(), dip)
}

fun ParagraphLineHeight.scale(scale: Float): ParagraphLineHeight {
    return ParagraphLineHeight(height * scale)
}


fun ParagraphSpacing.scale(scale: Float): ParagraphSpacing {
    return ParagraphSpacing(height * scale)
}

fun IFrameSpan.scale(scale: Float): IFrameSpan {
    return IFrameSpan(attributes, scale)
}
