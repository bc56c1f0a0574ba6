/*
 * Contract for fragments that report an alternate background as an Int id.
 */
package com.evviren.nyarchives.ui.main

interface AlternativeBackgroundFragment {

    fun alternateBackgroundId(): Int
}
