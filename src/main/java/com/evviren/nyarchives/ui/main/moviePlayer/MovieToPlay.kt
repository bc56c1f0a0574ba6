package com.evviren.nyarchives.ui.main.moviePlayer

import com.evviren.nyarchives.data.Asset

data class MovieToPlay(val vimeoId: String?,
                       val liveStream: String?,
                       var poster: Asset?, // poster is a var so we can save any image loaded from remote
                       val postPoster: Asset?,
                       val movieKind: MovieKind) {
    /**
     * Identity uses only vimeoId and liveStream; the mutable poster is ignored, unlike equals().
     */
    fun isSameVideoAs(other: MovieToPlay): Boolean {
        return other.vimeoId == vimeoId && other.liveStream == liveStream
    }
}
