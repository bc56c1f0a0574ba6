/*
 * Sets a Toolbar title that shows the app's typewriter font through a custom typeface span. A null
 * string passes a null title.
 */
package com.evviren.nyarchives.extensions

import android.text.Spannable
import android.text.SpannableStringBuilder

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat

import com.evviren.nyarchives.R
import com.evviren.nyarchives.textParser.span.CustomTypefaceSpan

fun Toolbar.setTypwritterStyleTitle(titleString: String?) {
    val title = titleString?.let {
        SpannableStringBuilder(it).apply {
            // context!! throws if the toolbar has no context.
            val typeface = ResourcesCompat.getFont(context!!, R.font.bohemiantypewritter_regular)
            // The span covers the whole title, and exclusive-inclusive lets text added at its end
            // take the font.
            setSpan(
                CustomTypefaceSpan(typeface),
                0,
                titleString.length,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
        }
    }

    setTitle(title)
}
