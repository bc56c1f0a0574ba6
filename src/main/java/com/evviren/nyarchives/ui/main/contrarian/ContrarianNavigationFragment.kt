/*
 * Shows the contrarian section's navigation header and paper background, styled by the shared
 * ContrarianTheme. On resume it registers an observer that recolors the border, loads the
 * background image and shows or hides an overlay for each theme value. changeThemeForSearch writes
 * a page's theme into ContrarianTheme, which triggers that observer, and loads the page's header
 * image. displayTitleFromSearchCategory switches between the header image and a styled text title.
 */
package com.evviren.nyarchives.ui.main.contrarian

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.data.contrarian.ContrarianPage
import com.evviren.nyarchives.textParser.span.CustomTypefaceSpan
import com.evviren.nyarchives.ui.main.SectionNavigationFragment

class ContrarianNavigationFragment : SectionNavigationFragment() {
    private var paperBackgroundView: ConstraintLayout? = null
    private val contrarianTheme = ContrarianTheme
    /**
     * Created in onResume and removed in onStop, so it is null until the first resume.
     */
    private var themeObserver: androidx.lifecycle.Observer<PageTheme>?= null
    override val layoutId = R.layout.contrarian_navigation_fragment


    fun hideTitle(hide: Boolean) {
        view?.findViewById<ImageView>(R.id.imageViewplaces)?.let {
            it.visibility =  if (hide) ImageView.GONE else ImageView.VISIBLE
        }
    }

    fun hideToolbar(hide: Boolean) {
        view?.findViewById<Toolbar>(R.id.navigation_bar)?.let {
            it.visibility =  if (hide) Toolbar.GONE else Toolbar.VISIBLE
        }
    }

    fun hideTextTitle (hide: Boolean){
        (view?.findViewById<View>(R.id.textViewplaces) as? TextView)?.let {
            it.visibility =  if (hide) TextView.GONE else TextView.VISIBLE
        }
    }


    /**
     * The two views toggle in opposite ways: showing the category hides the header image. With a
     * null category only visibility changes, and any earlier text stays.
     */
    fun displayTitleFromSearchCategory (showCategory:Boolean, category: String? = null, isDarkMode: Boolean = false) {
        hideTextTitle (!showCategory)
        hideTitle(showCategory)

        // Set contrarian text title depending on category
        category?.let{
            val spannableString = SpannableStringBuilder(category)
            val typeFace = ResourcesCompat.getFont(context!!, R.font.bohemiantypewritter_regular)
            // The font span covers the whole string, from 0 to its length, and
            // SPAN_EXCLUSIVE_INCLUSIVE would also cover text appended at the end.
            spannableString.setSpan(CustomTypefaceSpan(typeFace), 0, category.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            (view?.findViewById<View>(R.id.textViewplaces) as? TextView)?.text = spannableString
                val color = if (isDarkMode) R.color.dark_mode_display_color else R.color.black
            (view?.findViewById<View>(R.id.textViewplaces) as? TextView)?.setTextColor(context!!.resources.getColor(color))
        }

    }

    override fun onResume() {
        super.onResume()
        paperBackgroundView = view?.findViewById(R.id.paperBackground)

        // Set theme
        themeObserver = Observer<PageTheme> { current ->
            view?.post {
                context?.let { context ->
                    if (current.darkMode) {
                        view?.findViewById<View>(R.id.border_view)?.setBackgroundColor(context.resources.getColor(R.color.dark_mode_display_color))
                    } else {
                        view?.findViewById<View>(R.id.border_view)?.setBackgroundColor(context.resources.getColor(R.color.paperBorder))
                    }
                }

                paperBackgroundView?.let {cb ->
                    cb.findViewById<ImageView>(R.id.imageView6)?.let {
                        // With no asset id the built-in tile is loaded. Otherwise the id is
                        // resolved to an Asset and its URL is loaded, and a failed lookup leaves
                        // the image unchanged.
                        if (current.assetId.isNullOrEmpty()) {
                            Glide.with(this).load(R.drawable.contrarian_background_tile).into(it)
                        } else {
                            val asset = Asset.withContentfulId(current.assetId)
                            asset?.let { asset -> Glide.with(this).load(asset.url).into(it) }
                        }
                    }

                    cb.findViewById<ImageView>(R.id.imageView2)?.let {
                        it.visibility =  if (current.darkMode) View.INVISIBLE else View.VISIBLE
                    }
                }
            }
        }
        // The fragment is the lifecycle owner, and LiveData sends the latest value to an observer
        // once it becomes active, so the stored theme is applied on resume.
        themeObserver?.let {contrarianTheme.observeTheme(this, it)}
    }

    override fun onStop() {
        super.onStop()
        contrarianTheme.removeThemeObserver(themeObserver!!)
    }

    /**
     * A null page does nothing. The theme is set first, which reaches active observers such as the
     * one from onResume. Then the header loads the page's asset, or the default logo when
     * pageHeader is null.
     */
    fun changeThemeForSearch (contrarianPage: ContrarianPage?) {
        contrarianPage?.let {
            contrarianTheme.changeTheme(PageTheme(it.backgroundImage, it.darkMode))

            view?.findViewById<ImageView>(R.id.imageViewplaces)?.let { imageView ->
                if (it.pageHeader != null) {
                    val asset = Asset.withContentfulId(it.pageHeader!!)
                    asset?.let { asset ->
                        Glide.with(imageView.context).load(asset.url).into(imageView)
                    }
                } else {
                    Glide.with(imageView.context).load(R.drawable.contrarian_logo).into(imageView)
                }
            }
        }
    }

}
