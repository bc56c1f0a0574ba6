/*
 * Builds one article as a vertical stack of child components: featured image or video, headline,
 * separators, subtitle, callout, then either the full article text or an excerpt, ending with a
 * full-width separator. init and ShowContent decide which children are added and in what order,
 * and record firstPostHeadlineComponent. layout walks the children in that order, stacking frames
 * with a scaled gap. It narrows the run from firstPostHeadlineComponent to a single column and
 * lifts the article text back up to where that run began. Clicks go to children first, then to the
 * whole article frame.
 */
package com.evviren.nyarchives.ui.main.contrarian.components

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.ui.main.contrarian.parser.ArticleFeatureImage
import com.evviren.nyarchives.ui.main.contrarian.parser.DecodedArticle
import com.evviren.nyarchives.utils.DisplayUtils
import com.evviren.nyarchives.utils.calculateColumnWithdAndPadding
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import java.lang.ref.WeakReference

class ContrarianArticleComponent(view: WeakReference<View>,
                                 val article: DecodedArticle,
                                 private val alwaysShowArticle: Boolean = false) : ContrarianComponent(view),KoinComponent {
    /**
     * Set only for a still image; a video child is added without being stored here.
     */
    private var featuredImage: ContrarianImageComponent? = null
    private var headline: ContrairanTextComponent = ContrairanTextComponent(view, article.headline)
    private var headlineSeperator: ContrarianSeperatorComponent = ContrarianSeperatorComponent(view,DefaultDividerWidth)

    private val bottomSeperator = ContrarianSeperatorComponent(view,FullDividerWidth)

    private var callout: ContrairanTextComponent? = null
    private var calloutSeperator : ContrarianSeperatorComponent? = null

    private var subtitle: ContrairanTextComponent? = null
    private var subtitleSeperator: ContrarianSeperatorComponent? = null

    private var articleText : ContrarianArticleTextComponent? = null
    /**
     * Filled by the first of subtitle, callout or in-body featured image to be set, and the
     * subtitle is checked first because ShowContent runs before the image branch in init.
     */
    private var firstPostHeadlineComponent : ContrarianComponent? = null
    private var excerptText : ContrarianArticleTextComponent? = null
    private var dateComponent : ContrairanTextComponent? = null
    init {
        if (article.showArticleText || alwaysShowArticle) {
            ShowContent(true)
            if (article.showArticleText || alwaysShowArticle) {
                // The null check stops a second image when ShowContent already placed one at the
                // top. Only images that are not full width are added here, after the header and
                // just before the article text.
                if (featuredImage == null && article.featuredImage != null && !article.featuredImage.fullWidth) {
                    addFeaturedImage(article.featuredImage)
                    if (firstPostHeadlineComponent == null)
                        firstPostHeadlineComponent = featuredImage
                }
                articleText = ContrarianArticleTextComponent(view,article.articleText)
                addChild(articleText!!)
            } else if (article.date!=null) {
                articleText = ContrarianArticleTextComponent(view,article.date)
                addChild(articleText!!)
            }

        } else {
            // In excerpt mode the header still gets headline, headline separator and subtitle, but
            // no featured image or callout, since show is false.
            ShowContent(article.excerpt!=null)
            if (article.excerpt!=null) {
                excerptText = ContrarianArticleTextComponent(view, article.excerpt)
                addChild(excerptText!!)
            }
        }
        addChild(bottomSeperator)
    }

    /**
     * Appends header children in this order: a top image for the FirstArticleOnlyTop rule
     * regardless of width, the headline, a full-width image for the First or All rules, the
     * headline separator, the subtitle and its separator, and, when show is true, the callout and
     * its separator.
     */
    fun ShowContent(show: Boolean) {
        if (show && article.featuredImage!=null && article.featuredImage.rule == ArticleFeatureImage.ImageFullWidthFlags.FirstArticleOnlyTop) {
            addFeaturedImage(article.featuredImage)
        }
        addChild(headline)
        if (show && featuredImage==null && article.featuredImage!=null && article.featuredImage.fullWidth && ( article.featuredImage.rule == ArticleFeatureImage.ImageFullWidthFlags.First || article.featuredImage.rule == ArticleFeatureImage.ImageFullWidthFlags.All)) {
            addFeaturedImage(article.featuredImage)
        }
        addChild(headlineSeperator)
        if (article.subtitle != null) {
            subtitle = ContrairanTextComponent(view, article.subtitle)
            addChild(subtitle!!)
            subtitleSeperator = ContrarianSeperatorComponent(view, DefaultDividerWidth)
            addChild(subtitleSeperator!!)
            if (firstPostHeadlineComponent == null)
                firstPostHeadlineComponent = subtitle
        } else {
            subtitle = null
            subtitleSeperator =null
        }
        if (show) {
            if (article.callout != null) {
                callout = ContrairanTextComponent(view, article.callout)
                addChild(callout!!)
                calloutSeperator = ContrarianSeperatorComponent(view, DefaultDividerWidth)
                addChild(calloutSeperator!!)
                if (firstPostHeadlineComponent == null)
                    firstPostHeadlineComponent = callout
            } else {
                callout = null
                calloutSeperator =null
            }
        }
    }

    /**
     * An image is added only when Asset.withContentfulId returns a non-null asset; otherwise
     * nothing is added.
     */
    private fun addFeaturedImage(articleFeaturedImage: ArticleFeatureImage?) {
        articleFeaturedImage?.let {featuredImage->
            if (featuredImage.isVideo) {
                addChild(ContrarianVideoComponent(view, featuredImage.id))
            } else {
                val asset = Asset.withContentfulId(featuredImage.id)
                asset?.let {
                    val component = ContrarianImageComponent(view, it)
                    this.featuredImage = component
                    addChild(component)
                }
            }
        }
    }

    override fun layout(scale: Float, width: Int,articleMetrics : ArticleMetrics): Int {

        // Clamped so stacked children are always at least one pixel apart even if the dp
        // conversion yields 0.
        val spacing = Math.max(get<DisplayUtils>().convertDpToPixels(ComponentSpacing, scale),1)
        var runningY = 0
        var currentWidth = width
        var beforeFirst = false
        var firstComponentY = 0
        var tempSpace = 0
        for (component in children) {
            // From this component until articleText, children are laid out at one column's width,
            // and the height of that run is collected in tempSpace.
            if (component == firstPostHeadlineComponent && !article.showFullWidthTitles) {
                currentWidth = calculateColumnWithdAndPadding(width,articleMetrics.columnCount,articleMetrics.spacing,ignoreEdges = true).columnWidth
                beforeFirst = true
                firstComponentY = runningY
            } else if (component == articleText) {
                if (beforeFirst)
                    runningY = firstComponentY
                articleText?.extraTopSpace = tempSpace
                currentWidth = width
                beforeFirst = false
            }
            val height = component.layout(scale, currentWidth,articleMetrics)

            // Frames start at x 0, with y counted from the top of this article's own layout.
            component.frame = Rect(0, runningY, currentWidth, runningY + height)
            // The last child gets no trailing gap, so the returned height ends at its bottom edge.
            if (component != children.last()) {
                if (beforeFirst)
                    tempSpace += (height + spacing)
                runningY += (height+spacing)
            } else
                runningY += height
        }
        return runningY
    }

    override fun handleClick(point: Point): ClickedComponent? {
        // Only when no child claims the point but it lies inside this frame does the article
        // itself answer, with no link and its contentfulId.
        if (super.handleClick(point)==null) {
            if (frame.contains(point.x, point.y)) {
                return ClickedComponent(this,null,article.contentfulId)
            }
        }
        return super.handleClick(point)
    }
}
