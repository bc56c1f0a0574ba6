/*
 * Holds one article as styled Spannable fields plus display flags.
 */
package com.evviren.nyarchives.ui.main.contrarian.parser

import android.text.Spannable

data class DecodedArticle(
    val contentfulId: String,
    val headline: Spannable,
    val articleText: Spannable,
    val subtitle: Spannable?,
    val callout: Spannable?,
    val date: Spannable?,
    val featuredImage: ArticleFeatureImage?,
    val showArticleText: Boolean = false,
    val showFullWidthTitles: Boolean = false,
    val excerpt: Spannable?
)
