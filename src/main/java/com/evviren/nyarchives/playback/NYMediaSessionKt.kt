package com.evviren.nyarchives.playback

/**
 * Top-level constant, so callers can refer to the service name without touching the class.
 */
const val NYMediaSessionServiceName = "com.nyarchives.NYMediaSession"
