/*
 * Pairs an incoming deep link URI with a context and derives its NavigationAction once, at
 * construction; nested constants hold link path fragments.
 */
package com.evviren.nyarchives.navigation.deeplinks

import android.content.Context
import android.net.Uri
import com.evviren.nyarchives.navigation.NavigationAction

class DeeplinkType  constructor(var uri: Uri?, var context: Context) {

    /**
     * Computed only at construction, so reassigning uri later leaves it unchanged; a null uri is
     * passed on as the text "null".
     */
    var navigationAction: NavigationAction = NavigationAction(uri.toString(), context, true)

    class DeeplinkTypeConstants {
        companion object {
            const val DEEPLINK_TICKET_LINK = "ticket"
            const val DEEPLINK_HEARSE_THEATRE = "movie-night"
            const val DEEPLINK_CONTRARIAN_PAGE = "news/"
            const val DEEPLINK_CONTRARIAN_ARTICLE = "news/article/"
            const val DEEPLINK_EXTERNAL_LINK  = "web/"
            const val DEEPLINK_PRESALE_LINK  = "account/presale"

            const val DEEPLINK_SONG  = "track/"
            const val DEEPLINK_ALBUM  = "album/"
            const val DEEPLINK_PLAYLIST  = "playlist/"

        }
    }


}
