/*
 * An ImageButton that fades while disabled, so the same image also shows the disabled state.
 */
package com.evviren.nyarchives.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton

class FadedImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ImageButton(context, attrs, defStyleAttr) {
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled.not()) {
            // Disabled buttons draw at 40% opacity, and enabling them restores full opacity.
            alpha = 0.4f
        } else {
            alpha = 1.0f
        }
    }
}
