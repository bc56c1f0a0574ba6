/*
 * Holds one album's details in LiveData and shapes them for a details screen. configure stores the
 * album id and calls refresh. refresh loads the entry off the main thread, reads the artist and
 * tracks from the database, and posts the finished AlbumDetails on the UI thread. Every getter
 * reads from that current value, so each returns null, an empty list or false until a load
 * succeeds. buildCredits turns the album's credit fields into one styled text block.
 */
package com.evviren.nyarchives.ui.main.details.albumDetails

import android.content.Context
import android.text.SpannableStringBuilder
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.AlbumEntry
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.data.DataNotFoundError
import com.evviren.nyarchives.data.InvalidData
import com.evviren.nyarchives.data.TrackAndLyrics
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.extensions.absoluteSize
import com.evviren.nyarchives.extensions.foregroundColor
import com.evviren.nyarchives.extensions.shortString
import com.evviren.nyarchives.extensions.typeface
import com.evviren.nyarchives.playlist.Playlist
import com.evviren.nyarchives.playlist.PlaylistFactory
import com.evviren.nyarchives.ui.main.details.ItemDetailsModel
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.successUi

class AlbumDetailsModel(val database: NYDatabase) : ViewModel(), ItemDetailsModel {

    /**
     * Null until the first successful refresh. A later refresh replaces it whole.
     */
    var albumDetails = MutableLiveData<AlbumDetails>()

    override val asset: Asset?
        get() = albumDetails.value?.albumEntry?.asset

    val buyLink: String?
        get() = albumDetails.value?.albumEntry?.album?.repriseLink

    val albumTitle: String?
        get() = albumDetails.value?.albumEntry?.album?.title

    val outtakeTracksTitle: String?
        get() = albumDetails.value?.albumEntry?.album?.outtakeTracksTitle

    val artist: String?
        get() = albumDetails.value?.artist?.name

    val releaseDate: String?
        get() = albumDetails.value?.albumEntry?.album?.releaseDate?.shortString()

    val catalog: String?
        get() = albumDetails.value?.albumEntry?.album?.catalog

    val series: String?
        get() = albumDetails.value?.albumEntry?.album?.series

    val tracksAndLyrics: List<TrackAndLyrics>
        get() = albumDetails.value?.tracksAndLyrics ?: listOf()

    val isAlbumPlayable: Boolean
        get() {
            val tracksAndLyrics = albumDetails.value?.tracksAndLyrics ?: return false
            // True when at least one track has an pritatec id, and false while details are not
            // loaded.
            return tracksAndLyrics.filter { it.track.pritatec != null }.count() > 0
        }

    /**
     * Stays empty until configure runs, so calling refresh first would look up an empty id.
     */
    private var albumId: String = ""

    /**
     * The id must be stored before refresh, because refresh reads albumId when it runs.
     */
    fun configure(id: String): Promise<AlbumDetails, Exception> {
        albumId = id
        return refresh()
    }

    /**
     * Returns null only while details are unloaded. Once they are loaded, get throws on an index
     * outside the track list.
     */
    fun trackIdAtIndex(index: Int) = albumDetails.value?.tracksAndLyrics?.get(index)?.track?.contentfulId
    fun pritatecIdAtIndex(index: Int) = albumDetails.value?.tracksAndLyrics?.get(index)?.track?.pritatec
    /**
     * Returns false both for a track without a pritatec id and when details are not loaded.
     */
    fun isTrackAtIndexPlayable(index: Int) = albumDetails.value?.tracksAndLyrics?.get(index)?.track?.pritatec != null

    // List index of the track with the given Contentful id, or -1 if there is none
    fun indexForContentfulID(contentfulId: String): Int =
            albumDetails.value?.tracksAndLyrics?.indexOfFirst { it.track.contentfulId == contentfulId } ?: -1

    /**
     * Fails at once with InvalidData before details are loaded. Otherwise it builds the playlist
     * from the loaded album.
     */
    fun playlist(): Promise<Playlist, Exception> = albumDetails.value?.let { PlaylistFactory.albumPlaylist(it.albumEntry.album) } ?: Promise.ofFail(InvalidData())

    fun refresh(): Promise<AlbumDetails, Exception> {
        // Runs off the main thread. A null entry becomes DataNotFoundError, and errors from any
        // step fail the returned promise. Only a fully built AlbumDetails is posted, so
        // observers never see partial data.
        return task { AlbumEntry.item(albumId) } then { it ?: throw (DataNotFoundError()) } then { albumEntry ->
            database.use {
                // The artist and the track list are both read inside one use block, with this as
                // the database receiver.
                AlbumDetails(albumEntry, albumEntry.album.artist(this), albumEntry.album.tracksAndLyrics(this))
            }
        } successUi { albumDetails.value = it }
    }

    private val headerFontSize = 17
    private val entryFontSize = 15

    /**
     * Returns an empty builder when details are unloaded. Sections follow a fixed order: recorded,
     * produced, musicians, album art, then additional credits. Any null or empty field is skipped.
     */
    fun buildCredits(context: Context): SpannableStringBuilder {
        var spannable = SpannableStringBuilder()

        val album = albumDetails.value?.albumEntry?.album
        album?.let { theAlbum ->
            theAlbum.recordedAt.let {
                // spaceBefore is read before this section is appended, so only sections after the
                // first non-empty one get blank lines before them. For example, if recordedAt is
                // empty, producedBy starts the text with no leading newlines, and musicians then
                // gets "\n\n" before its header.
                spannable.append(if (!it.isNullOrEmpty()) buildCreditsSection(context, R.string.recorded_at, it.trimEnd(), spannable.isNotEmpty()) else SpannableStringBuilder() )
            }
            theAlbum.producedBy.let {
                spannable.append(if (!it.isNullOrEmpty()) buildCreditsSection(context, R.string.produced_by, it.trimEnd(), spannable.isNotEmpty()) else SpannableStringBuilder())
            }
            theAlbum.musicians.let {
                spannable.append(if (!it.isNullOrEmpty()) buildCreditsSection(context, R.string.musicians, it, spannable.isNotEmpty()) else SpannableStringBuilder())
            }
            theAlbum.albumArtCredits.let {
                spannable.append(if (!it.isNullOrEmpty()) buildCreditsSection(context, R.string.album_art, it, spannable.isNotEmpty()) else SpannableStringBuilder())
            }
            theAlbum.additionalCredits.let {
                spannable.append(if (!it.isNullOrEmpty()) buildCreditsSection(context, R.string.additional_credits, it, spannable.isNotEmpty()) else SpannableStringBuilder())
            }
        }
        return spannable
    }

    /**
     * The styled header, in the faded colour and condensed bold font, goes before the entry text,
     * which uses the typewriter font and the plain brown colour.
     */
    private fun buildCreditsSection(context: Context, headerResId: Int, entry: String, spaceBefore: Boolean): SpannableStringBuilder {
        val headerFont = ResourcesCompat.getFont(context, R.font.roboto_condensed_bold)
        val headerColor = context.resources.getColor(R.color.detail_view_brown_faded)
        val bohoFont = ResourcesCompat.getFont(context, R.font.bohemiantypewritter_regular)
        val bohoColor = context.resources.getColor(R.color.detail_view_brown)
        val title = context.getString(headerResId)
        // The trailing newline puts the entry on its own line under the header.
        val header = if (spaceBefore) "\n\n$title\n" else "$title\n"

        val styledHeader = header.foregroundColor(headerColor).typeface(headerFont).absoluteSize(headerFontSize)

        val content = entry.foregroundColor(bohoColor).typeface(bohoFont).absoluteSize(entryFontSize)

        return SpannableStringBuilder().append(styledHeader).append(content)
    }
}
