/*
 * Turns a list of articles into styled Spannable parts grouped by column, off the calling thread.
 * doDecode runs decode inside a Kovenant task and keeps the resulting promise in decoderPromise so
 * cancel can reach it. decode walks the articles in order and parses each one's excerpt, body,
 * headline, subtitle and callout with ContentfulParser. It recolours them for dark mode and keeps
 * the article only when headline and body both exist. The deferred's cancel callback sets
 * stopWorking, which the loop checks between stages, and splitIntoColumns then wraps each column's
 * list with its title and style flags.
 */
package com.evviren.nyarchives.ui.main.contrarian.parser

import android.content.Context
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.DataNotFoundError
import com.evviren.nyarchives.data.NewsArticle
import com.evviren.nyarchives.data.contrarian.ContrarianPage
import com.evviren.nyarchives.data.contrarian.style.ColumnStyle
import com.evviren.nyarchives.data.contrarian.style.NewsStyle
import com.evviren.nyarchives.data.helpers.patchUpImageURLs
import com.evviren.nyarchives.extensions.articleShortString
import com.evviren.nyarchives.textParser.ContentfulParser
import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.task
import nl.komponents.kovenant.unwrap

class ArticleDecoder(val articles: List<NewsArticle>, val style: NewsStyle, val page: ContrarianPage, val columnCount : Int = 1) {

    /**
     * Set only by the cancel callback of the deferred in decode; once true it is not reset, and
     * the loop breaks at its next check.
     */
    private var stopWorking: Boolean = false
    /**
     * Holds the promise of the decode in flight so cancel can reach it; doDecode clears it
     * whenever that promise settles.
     */
    private var decoderPromise: Promise<Map<NewsStyle.Column, DecodedColumn>, Exception>? = null

    /**
     * Nulls the field before cancelling, so a second call finds nothing and returns; with no
     * decode stored it does nothing. The DataNotFoundError is the reason handed to Kovenant.
     */
    fun cancel() {
        val task = this.decoderPromise;
        if (task != null) {
            this.decoderPromise = null
            Kovenant.cancel(task, DataNotFoundError())
        }
    }

    /**
     * decode returns a promise, so the task yields a promise of a promise; unwrap flattens it to
     * the inner result, and always clears decoderPromise on both success and failure.
     */
    fun doDecode(context: Context): Promise<Map<NewsStyle.Column, DecodedColumn>, Exception> {
        return task {
            decode(context).also {
                this.decoderPromise = it
            }
        }.unwrap().always {
            this.decoderPromise = null;
        }
    }

    private fun decode(context: Context):
            Promise<Map<NewsStyle.Column, DecodedColumn>, Exception> {
        // The lambda is the deferred's cancel callback; it only raises stopWorking, so a stage
        // already running finishes before the loop notices.
        val decoderPromise = deferred<Map<NewsStyle.Column, DecodedColumn>, Exception> {
            stopWorking = true
        }

        val decodedArticles = mutableMapOf<NewsStyle.Column, List<DecodedArticle>>()

        // With several columns, the first columnCount Column constants are seeded with empty lists
        // so they appear in the result even with no articles; e.g. columnCount 3 seeds
        // values()[0], [1] and [2], and a count above the number of constants throws an index
        // error. With 1, only columns that receive an article appear.
        if (columnCount > 1) {
            for (idx in 0 until columnCount) {
                decodedArticles[
                    NewsStyle.Column.values()[idx]
                ] = listOf()
            }
        }

        for (article in articles) {
            // Checked here and after each parsing stage; any break leaves the loop and skips the
            // resolve below, so a cancelled decode never resolves with partial columns.
            if (stopWorking) {
                break
            }

            // capitalize upper-cases only the first character, so "left" looks up a constant named
            // Left; a value matching no constant makes valueOf throw, which rejects the whole
            // decode.
            val column = NewsStyle.Column.valueOf(article.column.capitalize())
            // Articles whose column has no style are skipped entirely and never counted toward
            // that column.
            val columnStyle = this.style.styleMap[column] ?: continue

            /**
             * Build and layout the article excerpt
             */
            var layoutExcerpt: Spannable? = null
            var dateLabelExcerpt: Spannable? = null

            if (columnStyle.articleStyle != null && article.excerpt != null) {
                // The excerpt is prefixed with the short date and a blank line, and its image URLs
                // go through patchUpImage first.
                val text = article.date.articleShortString() + "\n\n" + patchUpImage(article.excerpt as String)
                layoutExcerpt = ContentfulParser(text, columnStyle.articleStyle).decode()
                val dateText = article.date.articleShortString()

                dateLabelExcerpt = ContentfulParser(
                    sourceString = dateText,
                    style = columnStyle.articleStyle
                ).decode()

                //
                // If we are in dark mode, make sure to mode the text to a legible color
                //
                if (page.darkMode) {
                    // One colour span covers the whole text; the `!!` throws if resources is null.
                    layoutExcerpt.setSpan(
                        ForegroundColorSpan(
                            context.resources?.getColor(R.color.dark_mode_display_color)!!
                        ),
                        0, layoutExcerpt.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    dateLabelExcerpt?.setSpan(
                        ForegroundColorSpan(
                            context.resources?.getColor(R.color.dark_mode_display_color)!!
                        ),
                        0, dateLabelExcerpt.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            /**
             * Build and layout the article body
             */
            var layoutBody: Spannable? = null

            // The body needs only an article style; unlike the excerpt, its text is not passed
            // through patchUpImage. With no article style the body stays null and the article is
            // dropped below.
            if (columnStyle.articleStyle != null) {
                layoutBody = ContentfulParser(
                    sourceString = article.date.articleShortString() + "\n\n" + article.bodyText,
                    style = columnStyle.articleStyle
                ).decode()
                val dateText = article.date.articleShortString()

                // Rebuilt whenever articleStyle is set, so this value, not the one from the
                // excerpt block, is what reaches DecodedArticle.
                dateLabelExcerpt = ContentfulParser(
                    sourceString = dateText,
                    style = columnStyle.articleStyle
                    ).decode()

                //
                // If we are in dark mode, make sure to mode the text to a legible color
                //
                if (page.darkMode) {
                    layoutBody.setSpan(
                        ForegroundColorSpan(
                            context.resources?.getColor(R.color.dark_mode_display_color)!!
                        ),
                        0, layoutBody.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    dateLabelExcerpt.setSpan(
                        ForegroundColorSpan(
                            context.resources?.getColor(R.color.dark_mode_display_color)!!
                        ),
                        0, dateLabelExcerpt.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            /**
             * Stop here if the decoder has been cancelled
             */
            if (stopWorking) {
                break
            }

            /**
             * Build and layout the article headline
             */
            var headlineText = article.headlineText ?: article.headline
            var layoutHeadline: Spannable? = null


            // Without a headline style the headline stays null and the article is not kept.
            if (columnStyle.headline != null) {
                layoutHeadline = ContentfulParser(
                    headlineText,
                    columnStyle.headline
                ).decode()

                //
                // If we are in dark mode, make sure to mode the text to a legible color
                //
                if (page.darkMode) {
                    layoutHeadline.setSpan(
                        ForegroundColorSpan(
                            context.resources?.getColor(R.color.dark_mode_display_color)!!
                        ),
                        0, layoutHeadline.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            if (stopWorking) {
                break
            }



            /**
             * Build and layout the article subtitle
             */
            val subtitleText = article.subtitle
            var layoutSubtitle: Spannable? = null

            // Subtitle and callout are optional: missing text or style just leaves them null
            // without dropping the article.
            if (columnStyle.subtitle != null && subtitleText != null) {
                layoutSubtitle = ContentfulParser(
                    subtitleText,
                    columnStyle.subtitle
                ).decode()

                //
                // If we are in dark mode, make sure to mode the text to a legible color
                //
                if (page.darkMode) {
                    layoutSubtitle.setSpan(
                        ForegroundColorSpan(
                            context.resources?.getColor(R.color.dark_mode_display_color)!!
                        ),
                        0, layoutSubtitle.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            if (stopWorking) {
                break
            }

            /**
             * Add the article call out and style
             */
            val calloutText = article.callout
            var layoutCallout: Spannable? = null

            if (columnStyle.callout != null && calloutText != null) {
                layoutCallout = ContentfulParser(
                    calloutText,
                    columnStyle.callout
                ).decode()

                //
                // If we are in dark mode, make sure to mode the text to a legible color
                //
                if (page.darkMode) {
                    layoutCallout.setSpan(
                        ForegroundColorSpan(
                            context.resources?.getColor(R.color.dark_mode_display_color)!!
                        ),
                        0, layoutCallout.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            if (stopWorking) {
                break
            }


            // Counts articles already kept in this column, so dropped ones do not count; e.g. if
            // the column's first article lacks a body, the next kept one still gets idx 0 and is
            // treated as first.
            val idx: Int = (decodedArticles[column]?.size ?: 0)
            val isFirst = idx == 0

            /**
             * Show the body text for the first article in the column, or when the column or
             * the article asks for it
             */
            val showBodyText = isFirst || columnStyle.alwaysShowArticles || article.showBodyText

            /**
             * Build a sane article
             */
            if (layoutHeadline != null && layoutBody != null) {
                // plus returns a new list; when the column has no entry yet, the elvis branch
                // starts a one-element list with the same fields. Titles go full width for sticky,
                // titlesFullWidth or first articles.
                val columnArticles = decodedArticles[column]
                decodedArticles[column] = (columnArticles?.plus(
                    DecodedArticle(
                        contentfulId = article.contentfulId,
                        headline = layoutHeadline,
                        excerpt = layoutExcerpt,
                        subtitle = layoutSubtitle,
                        articleText = layoutBody,
                        callout = layoutCallout,
                        featuredImage = buildFeaturedImage(
                            article,
                            columnStyle,
                            isFirstArticle = isFirst
                        ),
                        showArticleText = showBodyText,
                        showFullWidthTitles = article.titlesFullWidth || article.sticky || isFirst,
                        date = dateLabelExcerpt

                    )
                ) ?: listOf(
                    DecodedArticle(
                        contentfulId = article.contentfulId,
                        headline = layoutHeadline,
                        excerpt = layoutExcerpt,
                        subtitle = layoutSubtitle,
                        articleText = layoutBody,
                        callout = layoutCallout,
                        featuredImage = buildFeaturedImage(
                            article,
                            columnStyle,
                           isFirstArticle = isFirst
                        ),
                        showArticleText = showBodyText,
                        showFullWidthTitles = article.titlesFullWidth || article.sticky || isFirst,
                        date = dateLabelExcerpt
                    )
                ))
            }
        }

        if (!stopWorking) {
            // Resolves synchronously with the finished map, so the returned promise is already
            // settled when decode returns normally.
            decoderPromise.resolve(splitIntoColumns(decodedArticles))
        }

        return decoderPromise.promise
    }

    /**
     * Prefers image1, then image2, then the Vimeo id as a video; returns null when none is
     * present. Without a column style or mode the rule defaults to Normal.
     */
    fun buildFeaturedImage(
        article: NewsArticle,
        columnStyle: ColumnStyle?,
        isFirstArticle: Boolean
    ): ArticleFeatureImage? {
        val image = article.image1 ?: article.image2
        val vimeoId = article.vimeoId

        val featuedImageMode = columnStyle?.featuedImageMode
            ?: ArticleFeatureImage.ImageFullWidthFlags.Normal

        val imageFullWidth = calculateFeatureImageFullWidth(featuedImageMode, isFirstArticle)

        return if (image != null) {
            ArticleFeatureImage(
                isVideo = false,
                id = image,
                rule = featuedImageMode,
                fullWidth = imageFullWidth

            )
        } else if (vimeoId != null) {
            ArticleFeatureImage(
                isVideo = true,
                id = vimeoId,
                rule = featuedImageMode,
                fullWidth = imageFullWidth

            )
        } else {
            return null
        }
    }

    /**
     * Normal gives false, All gives true, and First or FirstArticleOnlyTop give true only for the
     * first article; e.g. mode First with isFirstArticle false gives false.
     */
    private fun calculateFeatureImageFullWidth(imageMode: ArticleFeatureImage.ImageFullWidthFlags, isFirstArticle: Boolean): Boolean {
        var fullWidth = isFirstArticle
        when (imageMode) {
            ArticleFeatureImage.ImageFullWidthFlags.First,
            ArticleFeatureImage.ImageFullWidthFlags.FirstArticleOnlyTop -> fullWidth = isFirstArticle

            ArticleFeatureImage.ImageFullWidthFlags.All -> fullWidth = true
            else -> fullWidth = false
        }
        return fullWidth
    }

    /**
     * Returns null when the page has no title for the column; the title style comes from styleMap
     * and may be null when handed to the parser.
     */
    private fun decodeTitle(column: NewsStyle.Column, columnStyle: ColumnStyle?): Spannable? {
        val titleText = page.titleForColumn(column)
        val titleStyle = this.style.styleMap[column]?.titleStyle
        var layoutTitle: Spannable? = null
        if (titleText != null) {
            layoutTitle = ContentfulParser(titleText, titleStyle).decode()
        }
        return layoutTitle
    }

    /**
     * Every key must have a style in styleMap, because the cast throws on a missing one; this
     * includes columns seeded empty in decode. Each column gets its title, its divider width from
     * the page and the style's display flags.
     */
    fun splitIntoColumns(articles: Map<NewsStyle.Column, List<DecodedArticle>>):
            Map<NewsStyle.Column, DecodedColumn> {

        val allColumns = mutableMapOf<NewsStyle.Column, DecodedColumn>()

        for (column in articles) {
            val columnStyle = (this.style.styleMap[column.key] as ColumnStyle)
            val layoutTitle = decodeTitle(column.key, columnStyle)

            allColumns[column.key] = DecodedColumn(
                column.key,
                layoutTitle,
                page.dividerWidth(column.key),
                column.value,
                columnStyle.titleScaleToFitSingleLine,
                columnStyle.isFullScreen,
                columnStyle.showTopDivider,
                columnStyle.ignoreColumnDivider
            )
        }

        return allColumns
    }

    /**
     * If the text already contains either asset host anywhere, it is returned unchanged, so one
     * such URL stops patching of all others; otherwise the whole text goes through
     * patchUpImageURLs.
     */
    fun patchUpImage(text: String): String {
        var newText = text

        if (!text.contains("https://images.ctfassets.net/") && !text.contains("https://images.contentful.com/")) {
            newText = patchUpImageURLs(text)
        }
        return newText
    }
}
