/*
 * Describes an article's featured image or video id, its full-width rule and the computed
 * fullWidth flag.
 */
package com.evviren.nyarchives.ui.main.contrarian.parser

data class ArticleFeatureImage(
    val isVideo: Boolean,
    val id: String,
    val rule: ImageFullWidthFlags,
    val fullWidth: Boolean = false
)
{
    enum class ImageFullWidthFlags(val flag: String) {

        Normal("normal"),
        All("all"),
        First("first"),
        FirstArticleOnlyTop("firstArticleOnlyTop");

        companion object {
            /**
             * Matches flag strings exactly; an unknown string makes first throw.
             */
            fun from(findValue: String): ImageFullWidthFlags = values().first { it.flag == findValue }
        }
    }
}
