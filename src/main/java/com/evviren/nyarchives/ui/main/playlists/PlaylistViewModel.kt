/*
 * Holds playlist state for the UI and hands create, fetch, edit, delete, add and remove calls to
 * one PlaylistAPI. The LiveData fields end up being the api's own, so changes the api makes reach
 * observers directly. generatePlaylist turns the current item into a playback playlist through
 * PlaylistFactory.
 */
package com.evviren.nyarchives.ui.main.playlists

import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evviren.nyarchives.data.Playlist
import com.evviren.nyarchives.playlist.PlaylistFactory

import nl.komponents.kovenant.Promise

class PlaylistViewModel : ViewModel() {
    private val api = PlaylistAPI();

    var items: MutableLiveData<MutableList<Playlist>> = MutableLiveData()
    var defaultItems: MutableLiveData<MutableList<Playlist>> = MutableLiveData()
    var currentItem: MutableLiveData<Playlist?> = MutableLiveData()
    var previousCurrentItem:MutableLiveData<Playlist> = MutableLiveData();
    var isLoading: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Replaces the placeholder LiveData above with the api's instances, so observers and the api
     * share one object each; previousCurrentItem keeps its own instance.
     */
    init {
        items = api.playlists
        defaultItems = api.defaultPlaylists
        isLoading = api.loading
        currentItem = api.currentItem;
    }

    /**
     * Writes into the api's currentItem, since init made them the same object; LiveData's value
     * setter must run on the main thread.
     */
    fun setCurrentItem(item: Playlist) {
        currentItem.value = item
    }

    fun createPlaylist(title: String?, tracks: List<String>? = emptyList()) {
        api.createPlaylist(title, tracks)
    }

    fun fetchPlaylists() {
        api.fetchPlaylists()
    }

    fun editPlaylist(id: String?, title: String?) {
        api.editPlaylistTitle(id, title)
    }

    fun deletePlaylist(id: String) {
        // An empty id is dropped here and never reaches the api.
        if (id.isNotEmpty()) {
            api.deletePlaylist(id)
        }
    }

    fun addToPlaylist(playlistId: String, tracks: List<String>) {
        api.addToPlaylist(playlistId, tracks.toMutableList())
    }

    fun removeFromPlaylist(playlistId: String, tracks: List<String>?) {
        // A null track list is sent as an empty mutable list.
        api.removeFromPlaylist(playlistId, tracks?.toMutableList() ?: mutableListOf())
    }

    override fun onCleared() {
        super.onCleared()
        Log.d("Playlist", "PlaylistViewModel cleared")
    }

    /**
     * Returns null when no playlist is current; otherwise passes the current title and its track
     * ids, in order, to PlaylistFactory.
     */
    fun generatePlaylist(): Promise<com.evviren.nyarchives.playlist.Playlist, Exception>? {
        val item = this.currentItem.value
        return if (item != null) {
            PlaylistFactory.createPlaylist(item.title, item.tracks.map { it.id }.toList());
        } else {
            null
        }
    }
}
