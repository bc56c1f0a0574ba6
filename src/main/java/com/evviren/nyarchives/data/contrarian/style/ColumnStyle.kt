/*
 * Holds the styling for a column: optional component styles for headline, subtitle, callout and
 * title, an article style, a featured-image mode and several layout flags. fromJSON builds one
 * from a Klaxon JsonObject. It reads each component style through ComponentStyle.fromJSON with the
 * given Context and takes the article style from the caller rather than from the JSON. Every flag
 * that is missing from the JSON defaults to false.
 */
package com.evviren.nyarchives.data.contrarian.style

import android.content.Context
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.ui.main.contrarian.parser.ArticleFeatureImage

class ColumnStyle(
        val headline: ComponentStyle?,
        val subtitle: ComponentStyle?,
        val callout: ComponentStyle?,
        val titleStyle: ComponentStyle?,
        val articleStyle: ComponentStyle?,
        val featuedImageMode: ArticleFeatureImage.ImageFullWidthFlags = ArticleFeatureImage.ImageFullWidthFlags.Normal,
        val alwaysShowArticles: Boolean = false,
        val titleScaleToFitSingleLine: Boolean = false,
        val isFullScreen: Boolean = false,
        val showTopDivider: Boolean = false,
        val ignoreColumnDivider: Boolean = false)
{
    companion object {
        private fun decodeFeaturedImageMode(modeString: String?): ArticleFeatureImage.ImageFullWidthFlags {
            // A null string and any exception thrown by ImageFullWidthFlags.from both fall back to
            // Normal, so a bad mode string does not stop the column from being parsed.
            return try {
                if (modeString != null) {
                    ArticleFeatureImage.ImageFullWidthFlags.from(modeString)
                } else {
                    ArticleFeatureImage.ImageFullWidthFlags.Normal
                }
            } catch (e: Exception) {
                ArticleFeatureImage.ImageFullWidthFlags.Normal
            }
        }

        /**
         * A missing component key gives a null style for that component, and so does a component
         * whose font can't be loaded; the column itself is still built either way.
         */
        fun fromJSON(jsonObject: JsonObject, articleStyle: ComponentStyle?, context: Context): ColumnStyle {
            return ColumnStyle(
                    headline = ComponentStyle.fromJSON(jsonObject.obj(NewsStyle.Component.Headline.component), context),
                    subtitle = ComponentStyle.fromJSON(jsonObject.obj(NewsStyle.Component.Subtitle.component), context),
                    callout = ComponentStyle.fromJSON(jsonObject.obj(NewsStyle.Component.Callout.component), context),
                    titleStyle = ComponentStyle.fromJSON(jsonObject.obj(NewsStyle.Component.Title.component), context),
                    articleStyle = articleStyle,
                    featuedImageMode = decodeFeaturedImageMode(jsonObject.string("articleImageFullWidth")),
                    alwaysShowArticles = jsonObject.boolean("alwaysShowArticles") ?: false,
                    titleScaleToFitSingleLine =  jsonObject.boolean("titleScaleToFitSingleLine") ?: false,
                    isFullScreen = jsonObject.boolean("isFullScreen") ?: false,
                    showTopDivider = jsonObject.boolean("showTopDivider") ?: false,
                    ignoreColumnDivider = jsonObject.boolean("ignoreColumnDivider") ?: false
            )
        }
    }
}
