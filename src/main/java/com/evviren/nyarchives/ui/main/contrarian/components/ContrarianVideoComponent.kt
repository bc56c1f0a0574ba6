/*
 * Reserves space for an embedded video, sized by its asset's aspect ratio, and adds a MoviePlayer
 * view for it. layout records the scale and the width×height size, and createViews uses both, so
 * layout must run first. createViews places the player at the given offset in the host ViewGroup
 * and starts on-demand playback of the video id.
 */
package com.evviren.nyarchives.ui.main.contrarian.components

import android.graphics.Point
import android.util.Size
import android.view.View
import android.view.ViewGroup

import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.ui.main.moviePlayer.MovieKind
import com.evviren.nyarchives.ui.main.moviePlayer.MoviePlayer
import com.evviren.nyarchives.ui.main.moviePlayer.MovieToPlay

import java.lang.ref.WeakReference

import kotlin.math.max

class ContrarianVideoComponent(
    view: WeakReference<View>,
    var videoId: String
) :
    ContrarianComponent(view) {

    /**
     * Resolved once at construction; layout treats a null result as zero height.
     */
    private val asset = Asset.withContentfulId(videoId)

    /**
     * Set by layout; it is 0×0 until then, so a player created earlier has zero size.
     */
    private var size: Size = Size(0, 0)
    private var currentScale: Float = 1.0f

    /**
     * Example: a 1920×1080 asset at width 360 gives 360 × 0.5625 = 202.5, truncated to 202. Asset
     * width and height must be non-null, or the !! operators throw.
     */
    override fun layout(scale: Float, width: Int, articleMetrics: ArticleMetrics): Int {
        currentScale = scale
        val height: Int = asset?.let { asset ->

            (width * (asset.height!!.toFloat() / asset.width!!)).toInt()
        } ?: 0

        size = Size(width, height)



        return height
    }

    /**
     * Returns one player, or an empty list when the host view is not a ViewGroup; the scale is
     * floored at 0.4.
     */
    override fun createViews(offset: Point): List<View> {
        val viewGroup = view.get() as? ViewGroup

        return listOfNotNull(viewGroup?.let {
            MoviePlayer
                .create(it.context.applicationContext)
                .apply {
                    layoutParams = ViewGroup.LayoutParams(
                        size.width,
                        size.height
                    )

                    x = offset.x.toFloat()
                    y = offset.y.toFloat()
                    visibility = View.VISIBLE
                    this.scale(max(currentScale, 0.4f))
                    it.addView(this)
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

        })

    }
}
