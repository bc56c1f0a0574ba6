/*
 * Draws one film row and owns the movie player embedded in it. showFilm copies the film's labels
 * into the layout and switches between a schedule-item look and an independent-film look by
 * showInSchedule. It then wires the info area and the arrow to the listener and calls showPlayer.
 * The player is created once per row inside movie_player_container and found again by its id on
 * later binds, so a recycled row updates it only when the video differs. The listener is cleared
 * when the view detaches, and its owner must set it again.
 */
package com.evviren.nyarchives.ui.main.hearseTheater

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.data.movieNight.MovieNightFilm
import com.evviren.nyarchives.ui.main.moviePlayer.MoviePlayer
import com.evviren.nyarchives.ui.main.moviePlayer.MovieToPlay

class MovieRowItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Set only by showFilm; the private player methods read it with !!, so they rely on showFilm
     * having set it first.
     */
    var film: MovieNightFilm? = null
        private set
    var posters: Map<HearseTheaterModel.PosterType, Asset>? = null
        private set
    var listener: MovieFilmDetailsListener? = null
    /**
     * Looked up on every read rather than cached, so it finds the player createMoviePlayer added
     * under movie_player_view, and is null before one exists.
     */
    val moviePlayer: MoviePlayer?
        get() = findViewById<View>(R.id.movie_player_view) as? MoviePlayer

    private val moviePlayerContainer: ConstraintLayout?
        get() = findViewById(R.id.movie_player_container)

    interface MovieFilmDetailsListener {
        fun showFilmDetails(item: MovieRowItemView, nextToPlay: NextToPlay)
    }

    fun showFilm(nextToPlay: NextToPlay) {
        this.film = nextToPlay.film
        this.posters = nextToPlay.posters

        // film was just copied from a non-null NextToPlay field, so this block always runs.
        this.film?.let { film ->

            this.tag = film.contentfulId

            val titleLabel = this.findViewById<TextView>(R.id.title_label)
            titleLabel.text = film.title

            val titleLabelScheduleItem = this.findViewById<TextView>(R.id.title_label_schedule_item)
            titleLabelScheduleItem.text = film.title

            val directedByLabel = this.findViewById<TextView>(R.id.directed_by_label)
            directedByLabel.text = film.directedBy

            val runningTimeLabel = this.findViewById<TextView>(R.id.running_time_label)
            runningTimeLabel.text = film.runningTime

            // Show different info depending if is independent or schedule item
            if (film.showInSchedule) {
                // Schedule items hide the arrow with INVISIBLE, which keeps its space in the
                // layout, while the labels below use GONE and take no space.
                val arrowButton = findViewById<ImageButton>(R.id.arrow_button)
                arrowButton.visibility = View.INVISIBLE

                val titleLabel = findViewById<TextView>(R.id.title_label)
                titleLabel.visibility = View.GONE

                // message_label keeps whatever text an earlier bind gave it; this branch changes
                // only its visibility.
                val messageLabel = findViewById<TextView>(R.id.message_label)
                messageLabel.visibility = View.GONE

                val runningTimeLabel = findViewById<TextView>(R.id.running_time_label)
                runningTimeLabel.visibility = View.GONE

                val titleScheduleLabel = findViewById<TextView>(R.id.title_label_schedule_item)
                titleScheduleLabel.visibility = View.VISIBLE

                val availableLabel = findViewById<TextView>(R.id.available_label)
                availableLabel.visibility = View.VISIBLE
                availableLabel.text = film.availableDate

            } else {
                val arrowButton = findViewById<ImageButton>(R.id.arrow_button)
                arrowButton.visibility = View.VISIBLE

                val titleLabel = findViewById<TextView>(R.id.title_label)
                titleLabel.visibility = View.VISIBLE

                val messageLabel = findViewById<TextView>(R.id.message_label)
                messageLabel.visibility = View.VISIBLE

                val runningTimeLabel = findViewById<TextView>(R.id.running_time_label)
                runningTimeLabel.visibility = View.VISIBLE

                val titleScheduleLabel = findViewById<TextView>(R.id.title_label_schedule_item)
                titleScheduleLabel.visibility = View.GONE

                val availableLabel = findViewById<TextView>(R.id.available_label)
                availableLabel.visibility = View.GONE

                // available_label's text is left as it was; only the schedule branch writes it.
                messageLabel.text = film.message
            }

            // Both click targets are set again on every bind, so a recycled row reports its
            // current nextToPlay and not an earlier one; with no listener a click does nothing.
            val filmInfoContainer = findViewById<ConstraintLayout>(R.id.film_info_container)
            filmInfoContainer?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listener?.showFilmDetails(this@MovieRowItemView, nextToPlay)
                }
            })

            val arrowButton = findViewById<ImageButton>(R.id.arrow_button)
            arrowButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listener?.showFilmDetails(this@MovieRowItemView, nextToPlay)
                }
            })

            // Every film shown here must have a non-null movieToPlay, or this throws
            // NullPointerException.
            showPlayer(film.movieToPlay!!, film.isFree)
        }
    }

    private fun showPlayer(movieToPlay: MovieToPlay, isFree: Boolean) {
        // If the layout has no movie_player_container, no player is created or updated.
        moviePlayerContainer?.let { contentView ->
            val moviePlayer = moviePlayer ?: createMoviePlayer(contentView)
            // A player with no current video counts as different, so a new player always gets its
            // first update; a rebind with the same video skips update.
            val isCurrent = moviePlayer.movieToPlay?.isSameVideoAs(movieToPlay) ?: false
            if (!isCurrent) {
                moviePlayer.update(movieToPlay, isFree, film!!.isAvailableToPlay)
            }
        }
    }

    /**
     * Builds a full-width player and adds it under movie_player_view so the moviePlayer getter
     * finds it later. Click-enabling comes from the current film; showPlayer then loads the video.
     */
    private fun createMoviePlayer(contentView: ConstraintLayout): MoviePlayer {
        // 0.5625 is 9/16, giving a 16:9 player; a measured width of 1080 px yields height 607. A row
        // not laid out yet takes the screen's width.
        val height = ((contentView.measuredWidth.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels) * 0.5625f).toInt()
        val width = LayoutParams.MATCH_PARENT
        val player = MoviePlayer.create(context)
        player.layoutParams = LayoutParams(width, height)
        player.id = R.id.movie_player_view
        moviePlayerContainer!!.addView(player)
        player.enableMovieClick(film!!.isAvailableToPlay)
        return player
    }

    /**
     * A reattached row sends no clicks until its owner sets listener again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        listener = null
    }

}
