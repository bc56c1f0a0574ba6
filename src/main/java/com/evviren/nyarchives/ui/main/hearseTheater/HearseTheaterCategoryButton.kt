/*
 * A category button whose label, click handling and colours are set by setupButton. setupButton
 * records the category and active flag, shows the name upper-cased for the default locale, and
 * routes clicks on the container to the given listener with that category. It then calls
 * handleState, which applies the active or inactive text colour and background. Because
 * handleState reads isActive, setting that field and calling handleState again restyles the button
 * without a full setup.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.movieNight.MovieFilmCategory
import java.util.Locale

/**
 * A button that represents a category of films on the Hearse Theater page.
 */
class HearseTheaterCategoryButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    var category: MovieFilmCategory? = null
        private set
    var isActive: Boolean = false
    var listener: OnClickCategoryButtonListener? = null

    fun setupButton(
        category: MovieFilmCategory,
        isActive: Boolean,
        _listener: OnClickCategoryButtonListener,
        screenWidth: Float? = null
    ) {
        this.category = category
        this.isActive = isActive
        this.findViewById<TextView>(R.id.button_name).text = category.name.uppercase(Locale.getDefault())
        // The lambda captures this call's category and listener, so a later setupButton replaces
        // both.
        this.findViewById<ConstraintLayout>(R.id.button_container).setOnClickListener{
            _listener.onClickButton(category)
        }
        // Only callers that pass a width get the shrink; the adapter calls setupButton without
        // one.
        if (screenWidth != null) {
            // Shrinks the label text on narrow screens (a width of 320 or less).
            if (screenWidth <= 320f) {
                this.findViewById<TextView>(R.id.button_name).setTextSize(12.0f)
            }
        }
        handleState()
    }

    fun handleState() {
        if (isActive) {
            this.findViewById<TextView>(R.id.button_name).setTextColor(
                this.context.resources.getColor(
                    R.color.movie_night_title
                )
            )
            this.findViewById<ConstraintLayout>(R.id.button_container).setBackgroundResource(R.drawable.movie_night_button_category)
        } else {
            this.findViewById<TextView>(R.id.button_name).setTextColor(
                this.context.resources.getColor(
                    R.color.light_gray
                )
            )
            // The transparent background replaces the active drawable when an active button
            // becomes inactive.
            this.findViewById<ConstraintLayout>(R.id.button_container).setBackgroundColor(Color.TRANSPARENT)
        }
    }

    interface OnClickCategoryButtonListener {
         fun onClickButton(category: MovieFilmCategory)
    }
}
