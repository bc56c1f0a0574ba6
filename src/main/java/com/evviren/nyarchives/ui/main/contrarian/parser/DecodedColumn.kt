/*
 * Groups decoded articles under one NewsStyle.Column with layout flags; articles and both divider
 * flags are var, so later code may reassign them.
 */
package com.evviren.nyarchives.ui.main.contrarian.parser

import android.text.Spannable
import com.evviren.nyarchives.data.contrarian.style.NewsStyle

data class DecodedColumn(
    val id: NewsStyle.Column,
    val title: Spannable?,
    val titleSeparatorWidth: Int,
    var articles: List<DecodedArticle>,
    val fitTileToOneLine: Boolean,
    val isFullScreen: Boolean,
    var showTopDivider: Boolean,
    var ignoreColumnDivider: Boolean
)
