/*
 * Builds a detail screen by appending views to the detail_linear_layout container inside this
 * fragment's view. populateLayout first loads the model's asset image, then asks the overridable
 * hooks for info, buttons and tabs views, adding each non-null one in that order. itemDetails must
 * be set and the view created before populateLayout runs, because both are read without checks.
 */
package com.evviren.nyarchives.ui.main.details

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.evviren.nyarchives.R
import com.evviren.nyarchives.utils.DisplayUtils

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

open class ItemDetailsFragment : Fragment(), KoinComponent {

    /**
     * Must be assigned before populateLayout or addImage; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var itemDetails: ItemDetailsModel

    private val displayUtils: DisplayUtils = get()

    /**
     * These hooks return null here, so the base class adds only the image; subclasses override
     * them to contribute sections.
     */
    open fun buildInfo(): View? { return null }
    open fun buildTabs(): View? { return null }
    open fun buildButtons(): View? { return null }

    fun populateLayout() {
        addImage()
        buildInfo()?.let {
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // An 8 dp top margin separates the info block from the view above it.
            layoutParams.setMargins(0, displayUtils.convertDpToPixels(8f), 0, 0)
            it.layoutParams = layoutParams
            requireView().findViewById<LinearLayout>(R.id.detail_linear_layout).addView(it)
        }
        buildButtons()?.let {
            requireView().findViewById<LinearLayout>(R.id.detail_linear_layout).addView(it)
        }
        buildTabs()?.let {
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // A 16 dp bottom margin leaves space under the tabs.
            layoutParams.setMargins(0, 0, 0, displayUtils.convertDpToPixels(16f))
            it.layoutParams = layoutParams
            requireView().findViewById<LinearLayout>(R.id.detail_linear_layout).addView(it)
        }
    }

    fun createImageView(): ImageView {
        val imageView = ImageView(context)
        imageView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        imageView.adjustViewBounds = true
        // addView appends at the end, so a view created during addImage lands before every later
        // section.
        requireView().findViewById<LinearLayout>(R.id.detail_linear_layout).addView(imageView)
        return imageView
    }

    fun addImage() {
        // With no asset, no view is created or loaded. A layout that already has cover_image_view
        // is reused; otherwise a new image view is appended.
        itemDetails.asset?.let { asset ->
            val coverView = view?.findViewById<ImageView>(R.id.cover_image_view) ?: createImageView()
            Glide.with(this)
                .load(asset.url)
                .into(coverView)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

}
