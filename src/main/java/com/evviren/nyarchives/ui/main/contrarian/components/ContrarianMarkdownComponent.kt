/*
 * Lays out styled text with StaticLayout and places movie players over embedded video spans.
 * createStaticLayout builds a layout for a text range with one shared anti-aliased paint: on API
 * 26 and up it uses balanced line breaking and optional inter-word justification, and on older
 * versions a plain layout. createViews reads scaledText, staticLayouts, columnFrames and
 * extraTopSpace, so these must be filled first; with their empty defaults it adds no players. For
 * each IFrameSpan it finds the line holding the span, adds a MoviePlayer view at that spot in the
 * host ViewGroup and starts the video.
 */
package com.evviren.nyarchives.ui.main.contrarian.components

import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import android.view.ViewGroup

import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.textParser.span.IFrameSpan
import com.evviren.nyarchives.ui.main.moviePlayer.MovieKind
import com.evviren.nyarchives.ui.main.moviePlayer.MoviePlayer
import com.evviren.nyarchives.ui.main.moviePlayer.MovieToPlay

import java.lang.ref.WeakReference

import kotlin.math.max

open class ContrarianMarkdownComponent(
    view: WeakReference<View>,
    var markdown: Spannable
) :
    ContrarianComponent(view) {
    /**
     * Layouts and span lookups work on this text, not on markdown, so span offsets are taken from
     * it.
     */
    protected var scaledText: Spannable = SpannableStringBuilder("")
    /**
     * One layout per column, in column order; null entries are skipped when placing players, and
     * only the first entry gets extraTopSpace.
     */
    protected var staticLayouts: List<StaticLayout?> = listOf()
    /**
     * Matched to staticLayouts by index; a column without a frame counts its left edge as 0.
     */
    var columnFrames: List<Rect> = listOf()
    var extraTopSpace: Int = 0
    /**
     * Shared by every layout built here, so a change to it affects all of them.
     */
    private val textPaint = TextPaint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
    }

    /**
     * Lays out text[start, end) at the given width. The pre-O path uses spacing multiplier 1.0,
     * extra spacing 0 and no padding, and it ignores justify.
     */
    open fun createStaticLayout(
        text: CharSequence,
        width: Int,
        start: Int,
        end: Int,
        justify: Boolean = true
    ): StaticLayout {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                StaticLayout.Builder.obtain(text, start, end, textPaint, width)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED)
                    .setJustificationMode(if (justify) Layout.JUSTIFICATION_MODE_INTER_WORD else Layout.JUSTIFICATION_MODE_NONE)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setIncludePad(false)
                    .build()

            } else {
                StaticLayout(
                    text,
                    start,
                    end,
                    textPaint,
                    width,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f,
                    0f,
                    false
                )

            }
    }

    /**
     * Each span yields at most one player. The list is empty when the host view is not a
     * ViewGroup.
     */
    override fun createViews(offset: Point): List<View> {
        val moviePlayers = mutableListOf<View>()
        val viewGroup = view.get() as? ViewGroup
        if (viewGroup != null) {

            val iframes = scaledText.getSpans(0, scaledText.length, IFrameSpan::class.java)
            moviePlayers.addAll(iframes.mapNotNull {
                createMoviePlayerForSpan(it, viewGroup, offset)
            })
        }
        return moviePlayers
    }

    // Places a player at the line of the first text layout (column) that contains the span.
    private fun createMoviePlayerForSpan(
        iFrame: IFrameSpan,
        viewGroup: ViewGroup,
        offset: Point
    ): MoviePlayer? {
        val start = scaledText.getSpanStart(iFrame)
        val videoId = iFrame.id
        return staticLayouts.firstNotNullOfOrNull { textLayout ->
            if (textLayout == null) return@firstNotNullOfOrNull null
            val columnIndex = staticLayouts.indexOf(textLayout)
            // getLineForOffset clamps offsets past this layout to its last line. For example, a
            // layout covering offsets 0–120 and a span starting at 150 give the last line, which
            // ends at 120 < 150, so the search moves on to the next column.
            val line = textLayout.getLineForOffset(start)
            val last = line == textLayout.lineCount - 1
            val endOfLine = textLayout.getLineEnd(line)
            if (line > -1 && (!last || endOfLine >= start)) {
                return@firstNotNullOfOrNull MoviePlayer
                    .create(viewGroup.context.applicationContext)
                    .apply {
                        layoutParams = ViewGroup.LayoutParams(
                            iFrame.size.width,
                            iFrame.size.height
                        )

                        // Example: column left 40, line left 0 and offset.x 16 give x = 56.
                        x = (if (columnFrames.size > columnIndex) {
                            columnFrames[columnIndex].left
                        } else {
                            0
                        }) + textLayout.getLineLeft(line) + offset.x
                        y = textLayout.getLineTop(line) + offset.y.toFloat()
                        if (textLayout == staticLayouts.first()) {
                            y += extraTopSpace
                        }
                        visibility = View.VISIBLE
                        // The scale is floored at 0.4; for example, a span scale of 0.25 plays at
                        // 0.4.
                        this.scale(max(iFrame.currentScale, 0.4f))
                        viewGroup.addView(this)

                        // Plays an on-demand video whose asset is looked up from the span's id.
                        this.update(
                            MovieToPlay(
                                videoId,
                                null,
                                Asset.withContentfulId(videoId),
                                null,
                                MovieKind.OnDemand
                            )
                        )
                    }
            }
            return@firstNotNullOfOrNull null
        }
    }

    /**
     * Only the layouts are dropped; scaledText and columnFrames are kept.
     */
    override fun cleanUp() {
        staticLayouts = listOf()
        super.cleanUp()
    }
}
