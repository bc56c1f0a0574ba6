package com.evviren.nyarchives.ui.main.playlists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.main.SectionNavigationFragment

import java.util.ArrayList

import org.koin.android.viewmodel.ext.android.getViewModel

/**
 * Asks for a name and creates a playlist with the tracks given in EXTRA_PLAYLIST_TRACK_IDS. With
 * EXTRA_CREATE_AND_RETURN the screen under the dialog is popped as well. It is shown in the
 * navigator's fragment manager, so its parent is the navigator that holds the view model.
 */
open class PlaylistCreatorFragment : DialogFragment() {

    fun getViewModel(): PlaylistViewModel = requireParentFragment().getViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.playlist_creator_fragment, container, false)

    /** The window takes the screen's width, so that the texts and fields show whole. */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_create).setOnClickListener {
            if (view.findViewById<EditText>(R.id.input_playlist_name).text.isEmpty()) {
                PlaylistCreatorEmptyNameToast(view.context)
                return@setOnClickListener
            }
            createPlaylist(arguments?.getStringArrayList(getString(R.string.EXTRA_PLAYLIST_TRACK_IDS)) ?: arrayListOf())
            val createAndReturn = arguments?.getBoolean(getString(R.string.EXTRA_CREATE_AND_RETURN)) ?: false
            dismiss()
            if (createAndReturn) SectionNavigationFragment.currentNavigator?.get()?.pop()
        }
    }

    open fun createPlaylist(tracks: ArrayList<String>) {
        getViewModel().createPlaylist(
            requireView().findViewById<EditText>(R.id.input_playlist_name).text.toString(),
            tracks
        )
    }
}
