/*
 * Sorts a navigation address, either an in-app deeplink or a plain link, into a NavigationType,
 * and derives from that type a link to open and an optional content id. The type is set once at
 * construction from address and fromDeeplink. addressLink and contentId are worked out again on
 * every read from the current navigationType, so assigning navigationType changes both. An
 * assigned non-empty addressLink replaces the derived link and is also what contentId parses.
 */
package com.evviren.nyarchives.navigation

import android.content.Context
import android.net.Uri
import com.evviren.nyarchives.R
import com.evviren.nyarchives.navigation.deeplinks.DeeplinkType.DeeplinkTypeConstants
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.warn

class NavigationAction(
    private var address: String,
    var context: Context,
    var fromDeeplink: Boolean = false
): AnkoLogger {

    enum class NavigationType {
        UNKNOWN,
        CONTRARIAN_PAGE,
        CONTRARIAN_ARTICLE,
        ALBUM,
        SONG,
        PLAYLIST,
        HEARSE_THEATRE,
        EXTERNAL_LINK,
        TICKET_LINK,
        PLANS_LINK,
        VIDEO,
        FAQ,
        CONTACT_US,
        TIMELINE,
        SUBSCRIPTION
    }

    /**
     * Computed from address until a value is assigned; then the assigned value is returned.
     */
    var addressLink: String = ""
        get() = field.ifEmpty { getNavigationLink(address) }
    /**
     * The getter ignores the backing field and parses addressLink again on each read, so an
     * assigned value is never returned. It yields null for types without an id or when the query
     * parameter is absent.
     */
    var contentId: String? = null
        get() = retrieveAnyIdFromAddress(addressLink)
    /**
     * This is initialized after the constructor properties, so address and fromDeeplink are
     * already set. Because it is a var, a later assignment changes addressLink, contentId and
     * every is* check.
     */
    var navigationType = setupNavigationType()
    val TAG = "[${this::class.simpleName}]"

    private fun setupNavigationType(): NavigationType {
        // Deeplinks are matched against the marker constants without regard to case. The first
        // matching branch wins, so the order of branches settles overlaps, and both the ticket and
        // presale markers give TICKET_LINK.
        return if (fromDeeplink) {
            when {
                address.contains(DeeplinkTypeConstants.DEEPLINK_ALBUM,true) -> NavigationType.ALBUM
                address.contains(DeeplinkTypeConstants.DEEPLINK_CONTRARIAN_ARTICLE,true) -> NavigationType.CONTRARIAN_ARTICLE
                address.contains(DeeplinkTypeConstants.DEEPLINK_CONTRARIAN_PAGE,true) -> NavigationType.CONTRARIAN_PAGE
                address.contains(DeeplinkTypeConstants.DEEPLINK_SONG,true) -> NavigationType.SONG
                address.contains(DeeplinkTypeConstants.DEEPLINK_PLAYLIST,true) -> NavigationType.PLAYLIST
                address.contains(DeeplinkTypeConstants.DEEPLINK_HEARSE_THEATRE,true) -> NavigationType.HEARSE_THEATRE
                address.contains(DeeplinkTypeConstants.DEEPLINK_EXTERNAL_LINK,true) -> NavigationType.EXTERNAL_LINK
                address.contains(DeeplinkTypeConstants.DEEPLINK_TICKET_LINK,true) -> NavigationType.TICKET_LINK
                address.contains(DeeplinkTypeConstants.DEEPLINK_PRESALE_LINK,true) -> NavigationType.TICKET_LINK
                address.contains("video",true) -> NavigationType.VIDEO
                else -> NavigationType.UNKNOWN
            }
        } else {
            // Plain addresses are matched case-sensitively in this order. For example, an address
            // holding both "album" and "playlist" becomes ALBUM, while "Album" matches nothing and
            // falls to UNKNOWN.
            when {
                address.contains("movie-night") -> NavigationType.HEARSE_THEATRE
                address.contains("info-card") -> NavigationType.SONG
                address.contains("album") -> NavigationType.ALBUM
                address.contains("news") -> NavigationType.CONTRARIAN_PAGE
                address.contains("screen=tickets") -> NavigationType.TICKET_LINK
                address.contains("account/presale") -> NavigationType.TICKET_LINK
                address.contains("account/plans") -> NavigationType.PLANS_LINK
                address.contains("video") -> NavigationType.VIDEO
                address.contains("playlist") -> NavigationType.PLAYLIST
                else -> NavigationType.UNKNOWN
            }
        }
    }

    /**
     * Plain addresses are only trimmed; deeplinks are rewritten according to navigationType.
     */
    private fun getNavigationLink(address: String): String {
        return if (fromDeeplink){
            formatToNavigationLink(address)
        } else {
            address.trim()
        }
    }

    /**
     * Each split branch takes the text after the first occurrence of its marker. This depends on
     * navigationType having been chosen by finding that same marker in address, which ensures the
     * split yields at least two parts.
     */
    private fun formatToNavigationLink(address: String): String {
        return when (navigationType) {
            NavigationType.EXTERNAL_LINK -> "https://${address.split(DeeplinkTypeConstants.DEEPLINK_EXTERNAL_LINK, ignoreCase = true)[1]}"
            NavigationType.CONTRARIAN_ARTICLE -> {
                // The text after the marker needs a slash, because its first two segments fill the
                // article resource. For example, "a/b" gives info[0] "a" and info[1] "b".
                val info = address.split(DeeplinkTypeConstants.DEEPLINK_CONTRARIAN_ARTICLE, ignoreCase = true)[1].split("/")
                context.getString(R.string.navigation_contrarian_article_address, info[0], info[1])
            }
            NavigationType.CONTRARIAN_PAGE -> {
                val id = address.split(DeeplinkTypeConstants.DEEPLINK_CONTRARIAN_PAGE, ignoreCase = true)
                context.getString(R.string.navigation_contrarian_page_address,id[1])
            }
            NavigationType.ALBUM -> {
                val id = address.split(DeeplinkTypeConstants.DEEPLINK_ALBUM, ignoreCase = true)
                context.getString(R.string.navigation_album_address,id[1])
            }
            NavigationType.HEARSE_THEATRE, NavigationType.VIDEO -> address.replace("nyarchives:/", "/#")
            NavigationType.SONG -> {
                val id = address.split(DeeplinkTypeConstants.DEEPLINK_SONG, ignoreCase = true)
                context.getString(R.string.navigation_track_address,id[1])
            }
            // Ticket addresses become paths of the web site.
            NavigationType.TICKET_LINK -> address.replace("nyarchives:/", "")
            NavigationType.PLAYLIST -> {
                val id = address.split(DeeplinkTypeConstants.DEEPLINK_PLAYLIST, ignoreCase = true)
                context.getString(R.string.navigation_playlist_address,id[1])
            }
            else -> {
                // UNKNOWN and any type without a rule here log a warning and keep the address
                // unchanged.
                warn { "$TAG Unsupported NavigationType!" }
                address
            }
        }
    }

    /**
     * The "/#" prefix is stripped before parsing so the query can be read. For example,
     * "/#/album?id=42" gives "42" for ALBUM. Songs read the "track" parameter, and the other
     * id-bearing types read "id".
     */
    private fun retrieveAnyIdFromAddress(address: String): String? {
        val uri = Uri.parse(address.removePrefix("/#"))
        return when (navigationType) {
            NavigationType.CONTRARIAN_PAGE -> uri.getQueryParameter("id")
            NavigationType.CONTRARIAN_ARTICLE -> uri.getQueryParameter("id")
            NavigationType.ALBUM -> uri.getQueryParameter("id")
            NavigationType.SONG -> uri.getQueryParameter("track")
            NavigationType.PLAYLIST -> uri.getQueryParameter("id")
            else -> null
        }
    }

    /**
     * Each predicate compares against the current navigationType, so it follows any assignment.
     */
    fun isAlbum() = navigationType == NavigationType.ALBUM
    fun isContrarianArticle() = navigationType == NavigationType.CONTRARIAN_ARTICLE
    fun isContrarianPage() =  navigationType == NavigationType.CONTRARIAN_PAGE
    fun isExternalLink() =  navigationType == NavigationType.EXTERNAL_LINK
    fun isHearseThreatre() = navigationType == NavigationType.HEARSE_THEATRE
    fun isSong() = navigationType == NavigationType.SONG
    fun isVideo() = navigationType == NavigationType.VIDEO
    fun isTicket() = navigationType == NavigationType.TICKET_LINK
    fun isPlaylist() = navigationType == NavigationType.PLAYLIST
}
