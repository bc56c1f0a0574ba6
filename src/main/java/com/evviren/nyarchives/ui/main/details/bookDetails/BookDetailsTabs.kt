/*
 * A custom layout that, once attached to a window, fills its results_tab_container frame with a
 * single styled TextView showing the model's description. configure must run before attachment,
 * because the text view is built from model on the first attach. The view is cached and re-added
 * to the cleared container on every later attach.
 */
package com.evviren.nyarchives.ui.main.details.bookDetails

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.evviren.nyarchives.R
import com.evviren.nyarchives.utils.DisplayUtils

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class BookDetailsTabs : ConstraintLayout, KoinComponent {

    /**
     * Read only on the first attach, so a later configure call doesn't change the shown text.
     */
    lateinit var model: BookDetailsModel
    lateinit var containerView: FrameLayout

    /**
     * Null until the first attach; after that the same instance is reused.
     */
    var infoTextView : TextView? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showInfo()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        containerView = findViewById(R.id.results_tab_container)
    }

    fun configure(viewModel: BookDetailsModel) {
        model = viewModel
    }

    private fun showInfo() {
        if (infoTextView == null) {
            // DisplayUtils is pulled from Koin through get() only when the view is first built.
            infoTextView = createControls(get())
        }

        infoTextView?.let {
            // Clearing first keeps this text view as the container's only child across repeated
            // attaches.
            containerView.removeAllViews()
            containerView.addView(it)
        }
    }

    private fun createControls(displayUtils: DisplayUtils): TextView {
        val listHeader = TextView(context)
        val linerlayoutParms = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        linerlayoutParms.setMargins(0, displayUtils.convertDpToPixels(8f), 0, 0)
        listHeader.layoutParams = linerlayoutParms
        listHeader.typeface = ResourcesCompat.getFont(context, R.font.bohemiantypewritter_regular)
        // The 16dp size is converted to pixels and set as COMPLEX_UNIT_PX, so it isn't scaled a
        // second time.
        listHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayUtils.convertDpToPixels(16f).toFloat())
        listHeader.setTextColor(context.resources.getColor(R.color.detail_view_brown))
        listHeader.text = model.description

        return listHeader

    }
}
