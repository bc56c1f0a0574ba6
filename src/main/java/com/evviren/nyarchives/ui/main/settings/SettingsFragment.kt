/*
 * Inflates the settings layout and wires each streaming knob both ways: the knob first shows the
 * stored bitrate, and every change the user makes is written back to its own preference. The
 * logout button calls logout on the LoginManager from Koin and routes the outcome through success
 * and fail.
 */
package com.evviren.nyarchives.ui.main.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.evviren.nyarchives.R
import com.evviren.nyarchives.loginManager.LoginManager
import com.evviren.nyarchives.playback.MusicPlayerPreferences
import com.evviren.nyarchives.ui.NYStyledToolbar
import com.evviren.nyarchives.ui.ToolbarStyle

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * The settings: the default and the cellular streaming quality knobs, kept in
 * MusicPlayerPreferences (the player follows them), and signing out.
 */
class SettingsFragment : Fragment(), NYStyledToolbar, KoinComponent {

    override val toolbarStyle: ToolbarStyle
        get() = ToolbarStyle.clearToolbarWithTitle(R.string.menu_settings, isRoot = true)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.settings_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both knobs read and write through this one instance, built over the fragment's context.
        val preferences = MusicPlayerPreferences(requireContext())
        view.findViewById<DefaultStreamingSettingsKnob>(R.id.default_streaming_knob).apply {
            // The stored value is set before the handler is attached, so showing it runs no
            // handler from this fragment.
            setCurrentMode(preferences.liveBitrate, false)
            onCurrentModeChangedHandler = { preferences.liveBitrate = it }
        }
        view.findViewById<MobileStreamingSettingsKnob>(R.id.mobile_streaming_knob).apply {
            setCurrentMode(preferences.mobileBitrate, false)
            onCurrentModeChangedHandler = { preferences.mobileBitrate = it }
        }
        // The LoginManager is looked up from Koin on each click, not held by the fragment.
        view.findViewById<View>(R.id.logout_button).setOnClickListener {
            // PostResetEvent receives the result of a logout that succeeds, and ReportLogoutError
            // receives the error of one that fails.
            get<LoginManager>().logout() success PostResetEvent fail ReportLogoutError
        }
    }
}
