package com.evviren.nyarchives.utils

import com.evviren.nyarchives.playback.BitrateMode
import com.evviren.nyarchives.playback.BitrateMode.CD
import com.evviren.nyarchives.playback.BitrateMode.HIRES
import com.evviren.nyarchives.playback.BitrateMode.MP3

class BitRateAlg {

	val defaultBitrateMode = CD

	var currentBitrateMode: BitrateMode? = defaultBitrateMode
	var userOverrideBitrateMode: BitrateMode? = null
	var previousBitrateMode: BitrateMode? = null
	var calculatedBitrateMode: BitrateMode? = null


	// The bitrate modes currently available to the user; currentPointer is the
	// index the user is at in the list
	var stack: ArrayList<BitrateMode> = ArrayList()


	// Indicate direction the user is moving through modes
	val directionUp = 1
	val directionDown = -1
	var direction = directionUp

	/**
	 * Index into stack of the current mode.
	 */
	var currentPointer = 0

	/**
	 * Stays null until the first status change, which the tap handler relies on.
	 */
	var isWifiConnected: Boolean? = null
	var isHiresEnabled = false
	var isCDEnabled = false

	/**
	 * On Wi-Fi the Wi-Fi rate is always used. Off Wi-Fi the lower of the two rates is used.
	 */
	fun handleWifiStatusChange(wifiBitrate: BitrateMode, cellBitrate: BitrateMode, isWifi: Boolean): BitrateMode {
		isWifiConnected = isWifi
		val newBitrateMode = if(!isWifi && cellBitrate.bitrate < wifiBitrate.bitrate) cellBitrate else wifiBitrate


		if(isWifi) {
			isHiresEnabled = true
			isCDEnabled = true
		} else {
			isHiresEnabled = cellBitrate.bitrate >= HIRES.bitrate
			isCDEnabled = cellBitrate.bitrate >= CD.bitrate
		}


		// if the user has chosen a bitrate...
		val finalBitrateSetting = userOverrideBitrateMode?.let {
			when(isWifi) {
				true -> it
				false -> {
					// if the cellular bit rate is lower than the one the user has chosen,
					// they no longer have permission to use it.
					if(cellBitrate.bitrate >= (userOverrideBitrateMode?.bitrate ?: Int.MAX_VALUE)) {
						userOverrideBitrateMode!!
					} else newBitrateMode
				}
			}
		} ?: newBitrateMode // ... otherwise, the calculated bitrate wins.

		calculatedBitrateMode = newBitrateMode
		setCurrentBitmode(finalBitrateSetting)
		// The stack is rebuilt in ascending order MP3, CD, HIRES, and the pointer values below are
		// positions in that order.
		stack.clear()
		stack.add(MP3)
		if(isCDEnabled) stack.add(CD)
		if(isHiresEnabled) stack.add(HIRES)

		// From MP3 the next tap moves up. From CD or HIRES it moves down.
		when(finalBitrateSetting) {
			MP3 -> {
				currentPointer = 0
				direction = directionUp
			}
			CD -> {
				currentPointer = 1
				direction = directionDown
			}
			HIRES -> {
				currentPointer = 2
				direction = directionDown
			}
		}

		return finalBitrateSetting
	}

	private fun setCurrentBitmode(finalBitrateSetting: BitrateMode) {
		previousBitrateMode = currentBitrateMode
		currentBitrateMode = finalBitrateSetting
	}

	/**
	 * Taps bounce between the ends of the stack: with three modes, a pointer of 2 goes to 1, then
	 * 0, then back to 1.
	 */
	fun handleUserTapGetNextBitrateMode(): BitrateMode {
		if(isWifiConnected == null) throw IllegalStateException("handleWifiStatusChange must be called at least once before calling handleUserTapGetNextBitrateMode")


		if(currentPointer == stack.size-1) direction = directionDown
		else if(currentPointer == 0) direction = directionUp

		if(stack.size > 1) {
			// If the stack has one item, it's not worth updating the pointer
			// it's going to do a round robin on that item anyway.
			currentPointer += direction
		}

		// A tapped mode becomes the user override, so later status changes keep it where the
		// cellular rate allows.
		userOverrideBitrateMode = stack[currentPointer]

		setCurrentBitmode(stack[currentPointer])
		return stack[currentPointer]
	}
}
