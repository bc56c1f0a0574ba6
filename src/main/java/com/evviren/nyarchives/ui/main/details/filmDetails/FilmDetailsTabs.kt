/*
 * A layout shows either a film's info or its credits inside a container, switched by a radio
 * group. After inflation it finds the group and the container, and routes check changes to
 * showTab. configure must then be given a loaded model: it removes the buttons for absent content,
 * checks the first remaining button and shows its tab. Each tab's TextView is built on first show,
 * cached, and swapped into the container, so its text reflects the model only as it was at that
 * moment.
 */
package com.evviren.nyarchives.ui.main.details.filmDetails

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.evviren.nyarchives.R
import com.evviren.nyarchives.utils.DisplayUtils

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * Created from XML, hence the (Context, AttributeSet) constructor.
 */
class FilmDetailsTabs(context: Context, attrs: AttributeSet): ConstraintLayout(context, attrs), KoinComponent {

    /**
     * Set by configure and read whenever a tab's text view is first built.
     */
    private lateinit var model: FilmDetailsModel
    private lateinit var radioGroup: RadioGroup
    private lateinit var containerView: FrameLayout

    /**
     * Null means the view has not been built yet; once built it is reused.
     */
    private var infoTextView: TextView? = null
    private var creditsTextLabel : TextView? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        radioGroup = findViewById(R.id.tab_group)
        containerView = findViewById(R.id.details_tab_container)

        // The check call in configure also fires this listener when the checked id changes, so
        // showTab may run twice there. The second run only re-adds the same cached view.
        radioGroup.setOnCheckedChangeListener { group, checkedId -> when(checkedId) {
            R.id.credits_button -> showTab(R.id.credits_button)
            R.id.info_button -> showTab(R.id.info_button)
        } }
    }

    fun configure(viewModel: FilmDetailsModel) {
        model = viewModel
        if (!model.hasInfo) { radioGroup.removeView(radioGroup.findViewById(R.id.info_button)) }
        if (!model.hasCredits) { radioGroup.removeView(radioGroup.findViewById(R.id.credits_button)) }
        // Expects a button to remain, meaning the film has info or credits, and starts on the
        // first remaining one.
        val firstChild = radioGroup.getChildAt(0)
        radioGroup.check(firstChild.id)
        showTab(radioGroup.checkedRadioButtonId)
    }

    /**
     * Ids other than the two tab buttons are ignored.
     */
    private fun showTab(checkedId: Int) {

        when (checkedId) {
            R.id.credits_button -> showCredits()
            R.id.info_button -> showInfo()
        }
    }

    private fun showCredits() {
        if (creditsTextLabel == null) {
            val displayUtils: DisplayUtils = get()
            val textView = TextView(this.context)
            textView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, displayUtils.convertDpToPixels(8f),0,0)
            }

            // The credits already carry their own spans from the model, so unlike showInfo no
            // typeface, size or color is set here.
            textView.text = model.credits
            creditsTextLabel = textView
        }

        creditsTextLabel?.let {
            // Detaching first keeps a single tab in the container and lets the cached view be
            // re-added without still having a parent.
            containerView.removeAllViews()
            containerView.addView(it)
        }
    }

    private fun showInfo() {
        if (infoTextView == null) {
            val displayUtils: DisplayUtils = get()
            val textView = TextView(context)
            textView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, displayUtils.convertDpToPixels(8f), 0,0)
            }
            textView.typeface = ResourcesCompat.getFont(context, R.font.bohemiantypewritter_regular)
            // The dp value is converted to pixels and applied in pixel units.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, displayUtils.convertDpToPixels(16f).toFloat())
            textView.setTextColor(context.resources.getColor(R.color.film_details))
            textView.text = model.info
            infoTextView = textView
        }

        infoTextView?.let {
            containerView.removeAllViews()
            containerView.addView(it)
        }
    }
}
