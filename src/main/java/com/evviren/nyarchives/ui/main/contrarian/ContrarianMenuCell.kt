/*
 * A menu cell that shows one title and stores the matching chart id in its tag. It also draws a
 * light grey background while it is selected.
 */
package com.evviren.nyarchives.ui.main.contrarian

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.evviren.nyarchives.R
import org.jetbrains.anko.withAlpha

class ContrarianMenuCell(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    lateinit var textView: TextView
    var menuItem: CharSequence? = null
        set(value) {
            field = value

            // Matches the text exactly against the Top 40 and Top 10 strings; any other title,
            // including null, gets tag 0.
            tag = when (field) {
                context.getString(R.string.top40) -> R.id.top40_menu_item
                context.getString(R.string.top10) -> R.id.top10_menu_item
                else -> 0
            }

            // textView is only set in onFinishInflate, so menuItem must not be set before
            // inflation finishes.
            textView.text = value ?: ""
        }

    override fun onFinishInflate() {
        super.onFinishInflate()

        textView = findViewById(R.id.contrarian_menu_title)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)

        if (selected) {
            // An alpha of 0x20 out of 0xFF gives black at about 12.5% opacity.
            textView.setBackgroundColor(Color.BLACK.withAlpha(0x20) )
        } else {
            textView.setBackgroundColor(0x0);
        }
    }
}
