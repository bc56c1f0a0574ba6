/*
 * Supplies the spans of a ComponentStyle, or none when it is null, and adds no prefix or ending
 * text.
 */
package com.evviren.nyarchives.textParser.stylers

import com.evviren.nyarchives.data.contrarian.style.ComponentStyle

class ComponentStyler(val style: ComponentStyle?): Styler {
    override val prefixString: CharSequence? = null
    override val ending: CharSequence? = null
    override fun calculate(): List<Any> {
        return style?.spans() ?: emptyList()
    }
}
