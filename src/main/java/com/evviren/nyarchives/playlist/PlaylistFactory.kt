/*
 * Builds playable playlists in the background from an album, a single track, a list of track ids,
 * a list of pritatec ids or a top 40 chart. Each builder runs a Kovenant task that opens the
 * Koin-provided NYDatabase with use, loads the tracks, creates TrackPlaylistEntry items plus an
 * artist map, and wraps them in an AlbumPlaylist or TrackPlaylist. When nothing usable is found
 * the task throws InvalidData, so callers see a failed promise rather than a null.
 * albumPlaylistFromId and top40Playlist only prepare input and delegate to albumPlaylist and
 * createPlaylist.
 */
package com.evviren.nyarchives.playlist

import android.content.Context
import android.util.Log
import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.Album
import com.evviren.nyarchives.data.AlbumEntry
import com.evviren.nyarchives.data.InvalidData
import com.evviren.nyarchives.data.Track
import com.evviren.nyarchives.data.TrackPlaylistEntry
import com.evviren.nyarchives.data.TrackRefAndArtist
import com.evviren.nyarchives.data.subscription.Subscription
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.ui.main.contrarian.pages.charts.top40.Top40ChartPosition
import java.lang.ref.WeakReference
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.functional.bind
import nl.komponents.kovenant.task
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class PlaylistFactory: KoinComponent {

    companion object : KoinComponent {

        /**
         * The task is bridged into a separate deferred so that any failure is first reported to
         * Analytics under "albumPlaylist" and then rejected with the same exception, while success
         * passes the playlist through unchanged. A playlist needs at least one playable track and
         * an AlbumEntry for the album's contentfulId.
         */
        fun albumPlaylist(album :Album) : Promise<Playlist, Exception> {

            val db = get<NYDatabase>()
            // Cancelling the deferred rethrows the cancellation error
            val deferred = deferred<Playlist, Exception> { throw it }

            task {
                db.use {
                    val playableTracks = album.playableTracks(this)
                    val albumEntry = AlbumEntry.item(album.contentfulId)

                    val playlist = if (playableTracks.count() > 0 && albumEntry != null) {
                        TrackPlaylistEntry.itemsForTracks(this, playableTracks)
                        val artistMap =
                            TrackRefAndArtist.artistMapForTracks(this, playableTracks)

                        AlbumPlaylist(albumEntry, playableTracks, artistMap)
                    }
                    else {
                        null
                    }
                    playlist ?: throw InvalidData()
                }
            }.success {
                deferred.resolve(it)
            }.fail {
                Analytics.reportError("albumPlaylist", it.message ?: it.toString())
                deferred.reject(it)
            }
            return deferred.promise
        }

        /**
         * Reorders entries to follow the order of tracks, matching on contentfulId and taking the
         * first matching entry per track. Tracks without an entry are skipped, and a track listed
         * twice yields the same entry twice. Example: tracks [B, A] with entries [A, B, C] gives
         * [B, A].
         */
        private fun sortPlaylistMatching(entries: List<TrackPlaylistEntry>, tracks: List<Track>): List<TrackPlaylistEntry> {
            val matchedEntries = mutableListOf<TrackPlaylistEntry>()
            tracks.forEach { track ->
                entries.firstOrNull { track.contentfulId == it.track.contentfulId }?.let {
                    matchedEntries.add(it)
                }
            }
            return matchedEntries
        }

        /**
         * Same ordering rule as sortPlaylistMatching, but keyed on the trackId string, so the
         * result follows the caller's id order. Example: ids ["2", "9", "1"] with entries for 1
         * and 2 gives [entry 2, entry 1].
         */
        fun sortPlaylistMatchingIdOrder(entries: List<TrackPlaylistEntry>, trackIds: List<String>): List<TrackPlaylistEntry> {
            val matchedEntries = mutableListOf<TrackPlaylistEntry>()
            trackIds.forEach { trackId ->
                entries.firstOrNull { trackId == it.track.trackId }?.let {
                    matchedEntries.add(it)
                }
            }
            return matchedEntries
        }

        /**
         * bind starts albumPlaylist only after the album lookup succeeds; an unknown id fails the
         * promise with InvalidData, and albumPlaylist's own failures propagate through bind.
         */
        fun albumPlaylistFromId(albumId: String) : Promise<Playlist, Exception> {

            return task {
                Album.withAlbumId(albumId)?: throw InvalidData()
            }.bind { album ->
                albumPlaylist(album)
            }
        }

        fun songOfTheDay(context: Context, trackId :String) : Promise<Playlist, Exception> {

            Log.d("!@#", "Setting up Song of the day ${trackId}")
            val db = get<NYDatabase>()
            // Held weakly so the background task does not keep the Context alive; if it is
            // collected before the title is read, playlistTitle is null and the promise fails with
            // InvalidData.
            val weakContext = WeakReference(context)

            return task {
                db.use {
                    val track = Track.withTrackId(this, trackId)
                    val playlist = if (track != null) {
                        // The track's outtake status is looked up and passed on to entry creation.
                        val outtake = Track.isOuttake(this, track.contentfulId)
                        val trackPlaylistEntries =
                            TrackPlaylistEntry.itemsForTracks(this, listOf(track), outtake)
                        val artistMap =
                            TrackRefAndArtist.artistMapForTracks(this, listOf(track))
                        val playlistTitle = weakContext.get()?.getString(R.string.song_of_the_day)
                        if (playlistTitle != null) {
                            TrackPlaylist(playlistTitle, trackPlaylistEntries, artistMap)
                        }
                        else {
                            null
                        }
                    }
                    else {
                        null
                    }
                    playlist ?: throw InvalidData()
                }
            }
        }

        fun createPlaylist(name: String, trackIds: List<String>) : Promise<Playlist, Exception> {

            val db = get<NYDatabase>()
            val subscription = get<Subscription>()

            return task {
                db.use {
                    val tracks = Track.tracksForIds(this, trackIds)

                    // Only an empty lookup fails; if the subscription filter removes every entry,
                    // a playlist with no entries is still returned.
                    val playlist = if (tracks.isNotEmpty()) {
                        val trackPlaylistEntries =
                            TrackPlaylistEntry.itemsForTracks(this, tracks)
                        val artistMap = TrackRefAndArtist.artistMapForTracks(this, tracks)
                        // Entries are put back into the caller's trackIds order, then each is kept
                        // if the user is subscribed or either the track or its album is free.
                        // Example: unsubscribed, track not free, album free, so the entry is kept.
                        val entries = sortPlaylistMatchingIdOrder(trackPlaylistEntries, trackIds)
                            .filter { subscription.isSubscribed() || it.track.free || it.album.free }

                        TrackPlaylist(name, entries, artistMap)
                    }
                    else {
                        null
                    }
                    playlist ?: throw InvalidData()
                }
            }
        }

        fun createPlaylistFromPritatec(name: String, pritatecIds: List<String>) : Promise<Playlist, Exception> {

            val db = get<NYDatabase>()
            val subscription = get<Subscription>()

            return task {
                db.use {
                    val tracks = Track.tracksForPritatecIds(this, pritatecIds)

                    val playlist = if (tracks.isNotEmpty()) {
                        val trackPlaylistEntries =
                            TrackPlaylistEntry.itemsForTracks(this, tracks)
                        val artistMap = TrackRefAndArtist.artistMapForTracks(this, tracks)
                        // Inline equivalent of sortPlaylistMatchingIdOrder keyed on the pritatec
                        // field; ids with no matching entry are dropped and the first match wins.
                        val entries = pritatecIds.mapNotNull { id -> trackPlaylistEntries.firstOrNull { it.track.pritatec == id } }
                            .filter { subscription.isSubscribed() || it.track.free || it.album.free }

                        TrackPlaylist(name, entries, artistMap)
                    }
                    else {
                        null
                    }
                    playlist ?: throw InvalidData()
                }
            }
        }

        /**
         * The chart order becomes the playlist order through createPlaylist; the title string is
         * read on the calling thread before the task starts.
         */
        fun top40Playlist(context: Context, chart: List<Top40ChartPosition>) : Promise<Playlist, Exception> {
            val trackIds = chart.map { it.trackId }
            val title = context.resources.getString(R.string.top40)
            return createPlaylist(title, trackIds)
        }
    }
}
