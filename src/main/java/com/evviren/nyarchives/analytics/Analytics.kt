/*
 * Sends screen views and user events to Google Analytics through one tracker shared in the
 * companion object. configure builds that tracker from the global_tracker XML settings and must
 * run before any report method, because each one reads the lateinit tracker and throws if it is
 * still unset. Every event method sends one hit made of a category, an action and a label; some
 * fix the category to a section name, while others take it from the caller.
 */
package com.evviren.nyarchives.analytics

import android.content.Context
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.main.moviePlayer.MovieKind
import com.evviren.nyarchives.ui.main.moviePlayer.MovieToPlay

class Analytics {

    companion object{

        /**
         * Both properties are set only by configure; a second call replaces the tracker with a new
         * one.
         */
        private lateinit var analytics: GoogleAnalytics
        private lateinit var  tracker: Tracker

        fun configure(context:Context){
            analytics = GoogleAnalytics.getInstance(context)
            tracker = analytics.newTracker(R.xml.global_tracker)
        }

        fun reportView(name:String){
            // The screen name stays set on the tracker, so later hits from any method also carry
            // it until the next reportView.
            tracker.setScreenName(name)
            tracker.send(HitBuilders.ScreenViewBuilder().build())
        }

        fun reportMoviePlayback(movie: MovieToPlay){

            // The label comes from the movie kind: an OnDemand movie reports its vimeoId, a
            // LiveSteam movie reports its liveStream value, and any other kind gives null.
            val movieId:String? =when(movie.movieKind){

                MovieKind.OnDemand -> movie.vimeoId
                MovieKind.LiveSteam-> movie.liveStream
                else -> null
            }

            tracker.send(HitBuilders.EventBuilder()
                .setCategory("Video")
                .setAction("moviePlayed")
                .setLabel(movieId ?: "Unknown")
                .build())

         }

        /**
         * The caller's controllerName becomes the category, so counts are grouped by screen rather
         * than under one fixed section.
         */
        fun reportItemClicked(controllerName:String,item:String){

            tracker.send(HitBuilders.EventBuilder()
                .setCategory(controllerName)
                .setAction("item clicked")
                .setLabel(item)
                .build())
        }

        fun reportColumnClicked(column:String){
            tracker.send(HitBuilders.EventBuilder()
                .setCategory("NY Contrarian")
                .setAction("column clicked")
                .setLabel(column)
                .build())
        }

        /**
         * The article id is used as the category, so each article's link clicks form their own
         * group.
         */
        fun reportLinkInAticleClicked(articleId:String,link:String){

            tracker.send(HitBuilders.EventBuilder()
                .setCategory(articleId)
                .setAction("link clicked")
                .setLabel(link)
                .build())
        }

        fun reportContrarianMenuClicked(item:String){

            tracker.send(HitBuilders.EventBuilder()
                .setCategory("NY Contrarian")
                .setAction("menu clicked")
                .setLabel(item)
                .build())
        }


        fun reportArticleClicked(articleId: String){
            tracker.send(HitBuilders.EventBuilder()
                .setCategory("NY Contrarian")
                .setAction("article clicked")
                .setLabel(articleId)
                .build())
        }

        fun reportHomgePageLinkClicked(link:String){
            tracker.send(HitBuilders.EventBuilder()
                .setCategory("Home Page")
                .setAction("item clicked")
                .setLabel(link)
                .build())
        }

        fun reportAlbumClick(albumId: String){

            tracker.send(HitBuilders.EventBuilder()
                .setCategory("Albums")
                .setAction("item clicked")
                .setLabel(albumId)
                .build())
        }
        /**
         * The three arguments fill category, action and label in that order, so trackId is sent as
         * the action and action as the label.
         */
        fun reportDetilsAction(name: String, trackId: String, action: String){

            tracker.send(HitBuilders.EventBuilder()
                .setCategory(name)
                .setAction(trackId)
                .setLabel(action)
                .build())

        }
        /**
         * The category is fixed as "error", the error value is the action and the message is the
         * label.
         */
        fun reportError(error: String, message: String){

            tracker.send(HitBuilders.EventBuilder()
                .setCategory("error")
                .setAction(error)
                .setLabel(message)
                .build())

        }

    }
}
