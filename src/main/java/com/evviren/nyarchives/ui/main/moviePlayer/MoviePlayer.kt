/*
 * Shows a movie or live-stream poster with a play button and, when tapped, opens
 * VideoPlayerActivity for the chosen content. A caller inflates it through create, which fills the
 * lateinit views in onFinishInflate. The caller then passes a MovieToPlay to update, which stores
 * it with the free and availability flags and loads the poster through Glide. When an on-demand
 * poster has no URL, the poster is fetched from Contentful first. Taps on the view or the play
 * button go to showVideo, which checks connectivity, subscription and availability before starting
 * playback and reporting analytics.
 */
package com.evviren.nyarchives.ui.main.moviePlayer

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.contentful.Contentful
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.data.Video
import com.evviren.nyarchives.data.subscription.Subscription
import com.evviren.nyarchives.playback.VideoPlayer
import com.evviren.nyarchives.ui.main.MainFragment
import com.evviren.nyarchives.ui.main.details.albumDetails.PlayerImageButton
import com.evviren.nyarchives.ui.main.moviePlayer.videoPlayer.VideoPlayerActivity
import com.evviren.nyarchives.utils.ConnectionMonitor

import nl.komponents.kovenant.ui.successUi

import org.greenrobot.eventbus.EventBus
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class MoviePlayer : ConstraintLayout, KoinComponent {

    private var isAttached = false
    /**
     * isFree and isAvailableToPlay start true and are replaced on every update call; showVideo
     * reads both to decide whether a tap may start playback.
     */
    private var isFree = true
    private var isAvailableToPlay = true
    /**
     * Only ever set to true in this class, right after an activity launch is requested.
     */
    var isPlaying = false
    private lateinit var thumbnail: ImageView
    private lateinit var subscribersIcon: ImageView
    private lateinit var playButton: PlayerImageButton
    /**
     * Baseline copy of the play button's inflated layout params, so scale always works from the
     * original size rather than from a previous result.
     */
    private lateinit var originalButtonParams: ConstraintLayout.LayoutParams
    private val player: VideoPlayer = get()
    private val subscription: Subscription = get()
    var movieToPlay: MovieToPlay? = null
        private set

    companion object {

        /**
         * The movieplayer layout's root must be a MoviePlayer, or the cast throws
         * ClassCastException.
         */
        fun create(context: Context): MoviePlayer {
            val inflater = LayoutInflater.from(context)
            val view: View = inflater.inflate(R.layout.movieplayer, null, false)
            return view as MoviePlayer
        }

        fun playOnDemandVideo(context: Context, videoId: String) {
            val video = Video.withId(videoId)
            if (video != null) {
                val intent = Intent(context.applicationContext, VideoPlayerActivity::class.java)
                intent.putExtra(VideoPlayerActivity.URLKey, video.playbackURL)
                // The activity is started from the application context, which is not an Activity,
                // so Android requires FLAG_ACTIVITY_NEW_TASK; if Video.withId finds nothing,
                // nothing is started.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.applicationContext.startActivity(intent)
            }
        }
    }

    /**
     * Must run after onFinishInflate, because it touches the lateinit views.
     */
    fun update(movieToPlay: MovieToPlay, free: Boolean = true, isAvailableToPlay : Boolean = true) {
        this.movieToPlay = movieToPlay
        this.isFree = free
        this.isAvailableToPlay = isAvailableToPlay
        // With no poster, neither the image nor the subscribers icon is touched, so both keep
        // whatever a previous call left.
        movieToPlay.poster?.let {
            if (movieToPlay.movieKind == MovieKind.OnDemand) {
                loadOnDemandPoster(movieToPlay)
            } else if (movieToPlay.movieKind == MovieKind.LiveSteam) {
                loadImage(movieToPlay.poster!!)
            }
            if (!this.isFree) {
                subscribersIcon.visibility = View.VISIBLE
            } else {
                subscribersIcon.visibility = View.INVISIBLE
            }
        }
        if(movieToPlay.vimeoId == null || !isAvailableToPlay){
            playButton.visibility = View.GONE
        }
    }

    fun loadOnDemandPoster(movieToPlay: MovieToPlay) {
        movieToPlay.poster?.let { poster ->
            if (poster.url.isEmpty()) {
                playButton.setState(PlayerImageButton.States.Buffering)
                // successUi runs its block on the main thread, where Glide's into and view updates
                // must run. The asset is looked up again by its Contentful id and stored back into
                // movieToPlay, so later calls skip the fetch.
                Contentful().patchUpAssets(listOf(poster)) successUi {
                    poster.assetId?.let { assetID ->
                        Asset.withContentfulId(assetID)?.let { asset ->
                            movieToPlay.poster = asset
                            loadImage(asset)
                        }
                    }
                } fail {
                    // On failure the button stays in Buffering and only the error is reported.
                    Analytics.reportError("movie player", it.message ?: it.toString())
                }
            } else {
                loadImage(poster)
            }
        }
    }

    fun enableMovieClick(enable: Boolean) {
        // The old listener is cleared first, so disabling really removes the tap handler and
        // enabling installs a fresh one.
        setOnClickListener(null)
        if (enable) {
            this.isClickable = true
            setOnClickListener { showVideo() }
        } else {
            this.isClickable = false
        }
    }

    fun scale(scale: Float) {
        // Starts from originalButtonParams each time: with an original width of 100 and bottom
        // margin of 40, scale(0.5f) gives 50 and 20, and a later scale(2f) gives 200 and 80, not
        // 100 and 40.
        val params = ConstraintLayout.LayoutParams(originalButtonParams)
        params.bottomMargin = (params.bottomMargin * scale).toInt()
        params.leftMargin = ((params.leftMargin * scale).toInt())
        params.width = (params.width * scale).toInt()
        params.height = (params.height * scale).toInt()
        playButton.layoutParams = params
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()
        thumbnail = findViewById(R.id.thumbnail)
        subscribersIcon = findViewById(R.id.subscribers_icon)
        playButton = findViewById(R.id.play_button)
        // Copied so that later edits made through scale cannot alter this baseline.
        originalButtonParams = ConstraintLayout.LayoutParams(playButton.layoutParams as ConstraintLayout.LayoutParams)
        playButton.setOnClickListener { showVideo() }
        // Both the whole view and the play button start out clickable, each calling showVideo.
        enableMovieClick(true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAttached = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isAttached = false
    }

    private fun loadImage(asset: Asset) {
        val options = RequestOptions()
                .placeholder(R.drawable.movie_night_offline)
                .centerCrop()
        // A null or empty URL loads the offline drawable resource instead; Glide's load accepts
        // either a resource id or a string.
        val url = if (asset.url.isNullOrEmpty()) R.drawable.movie_night_offline else asset.url
        if (thumbnail != null) {
            Glide.with(this)
                    .load(url)
                    .apply(options)
                    .into(thumbnail)
        }
        // The button switches to Pause as soon as the request is issued, not when Glide finishes
        // loading.
        playButton.setState(PlayerImageButton.States.Pause)
    }

    fun showPostPoster() {
        // Does nothing when no movie is set or the movie has no postPoster.
        movieToPlay?.let { movie ->
            movie.postPoster?.let { asset ->
                playButton.setState(PlayerImageButton.States.Buffering)
                loadImage(asset)
            }
        }
    }

    private fun showVideo() {
        val subscription: Subscription = get()
        val connection: ConnectionMonitor = get()
        // The checks run in order. No network shows the offline alert, and a paid movie without a
        // subscription shows the free alert. Only after both does availability allow playback, and
        // an unavailable movie gets no alert.
        if (connection.currentTransportType == ConnectionMonitor.TransportType.None) {
            EventBus.getDefault().post(MainFragment.OfflineAlert())
        } else if (!isFree && !subscription.isSubscribed()) {
            EventBus.getDefault().post(MainFragment.ShowFreeAlert())
        } else if (isAvailableToPlay) {
            movieToPlay?.let { movie ->

                if (movie.movieKind == MovieKind.OnDemand && movie.vimeoId != null) {
                    // This two-argument call resolves to the companion function, which does not
                    // set isPlaying, so it is set on the next line.
                    playOnDemandVideo(context, movie.vimeoId!!)
                    isPlaying = true
                } else if (movie.movieKind == MovieKind.LiveSteam && movie.liveStream != null) {
                    playStreamingVideo(movie.liveStream!!)
                }
                // Runs for live streams too whenever a vimeoId is present, and analytics is
                // reported for every tap that reaches this branch with a movie set.
                movie.vimeoId?.let { player.changeNowViewing(it) }
                Analytics.reportMoviePlayback(movie)
            }
        }
    }

    private fun playOnDemandVideo(videoId: String) {
        val video = Video.withId(videoId)
        if (video != null) {
            val intent = Intent(context.applicationContext, VideoPlayerActivity::class.java)
            intent.putExtra(VideoPlayerActivity.URLKey, video.playbackURL)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.applicationContext.startActivity(intent)
            isPlaying = true
        }
    }

    private fun playStreamingVideo(videoURL: String) {
        val intent = Intent(context.applicationContext, VideoPlayerActivity::class.java)
        intent.putExtra(VideoPlayerActivity.URLKey, videoURL)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.applicationContext.startActivity(intent)
        isPlaying = true
    }
}
