/*
 * Lists the three movie kinds: None, OnDemand and LiveSteam.
 */
package com.evviren.nyarchives.ui.main.moviePlayer

enum class MovieKind {
    None,
    OnDemand,
    LiveSteam
}
