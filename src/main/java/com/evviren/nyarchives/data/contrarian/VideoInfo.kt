/*
 * Pairs an embedded video's size with the id taken from its source.
 */
package com.evviren.nyarchives.data.contrarian

import android.util.Size

data class VideoInfo(val size: Size, val id: String) {
}
