/*
 * Maps each streaming quality to the integer bitrate that is stored for it, and back.
 */
package com.evviren.nyarchives.playback

enum class BitrateMode constructor(val bitrate: Int) {
    MP3(320),
    CD(1441),
    HIRES(9999);

    companion object {
        /**
         * Throws NoSuchElementException when no mode has exactly this bitrate.
         */
        fun from(value: Int): BitrateMode {
            return BitrateMode.values().first { x -> x.bitrate == value }
        }
    }
}
