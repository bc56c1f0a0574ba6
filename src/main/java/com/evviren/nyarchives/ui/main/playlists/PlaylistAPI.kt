/*
 * Keeps the user's playlists in step with a remote playlists endpoint and exposes them to
 * observers through LiveData. Every public operation except the title edit first sets loading on
 * the calling thread, which LiveData only allows from the main thread. Each then sends an
 * authenticated OkHttp request asynchronously. The callback, on a background thread, changes the
 * cached Playlist objects in place and reposts them with postValue, which also clears loading.
 * Playlist art comes from the local database, and the default playlists are read from the database
 * once, on the first fetch.
 */
package com.evviren.nyarchives.ui.main.playlists

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.evviren.nyarchives.Servers
import com.evviren.nyarchives.data.DefaultPlaylist
import com.evviren.nyarchives.data.DisplayDate
import com.evviren.nyarchives.data.Playlist
import com.evviren.nyarchives.data.PlaylistTrack
import com.evviren.nyarchives.data.PlaylistsResponse
import com.evviren.nyarchives.data.Track
import com.evviren.nyarchives.data.UserInfo
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.loginManager.LoginManager
import com.squareup.okhttp.Callback
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody
import com.squareup.okhttp.Response
import java.io.IOException
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class PlaylistAPI : KoinComponent {

    private val logTag = "PlaylistAPI"

    private val loginManager: LoginManager = get()
    private val database: NYDatabase = get()

    private val address = Servers.address("https://management.media-service.example/api/playlists")
    private val client = OkHttpClient()
    private val jsonType = MediaType.parse("application/json; charset=utf-8")

    /**
     * Holds the cached playlists; callbacks edit these instances in place and post them back, and
     * add, create and delete work from whatever this currently holds.
     */
    val playlists = MutableLiveData<MutableList<Playlist>>()
    val defaultPlaylists = MutableLiveData<MutableList<Playlist>>()
    /**
     * Holds the playlist being viewed; the add, remove and title-edit callbacks update this object
     * directly.
     */
    var currentItem: MutableLiveData<Playlist?> = MutableLiveData()
    val userInfo = MutableLiveData<UserInfo>()

    val loading = MutableLiveData<Boolean>()

    /**
     * A null tracks argument sends an empty array, the same as the default.
     */
    fun createPlaylist(title: String?, tracks: List<String>? = emptyList()) {
        Log.d(logTag, "Creating new playlist...")
        loading.value = true

        val jsonObject = JSONObject()
            .put("title", title)
        val trackArray = JSONArray()
        tracks?.forEach { trackArray.put(it) }
        jsonObject.put("tracks", trackArray)

        val body = RequestBody.create(jsonType, jsonObject.toString())

        val request = Request.Builder()
            .url(address)
            .addHeader("Authorization", "Bearer ${loginManager.bearer}")
            .post(body)
            .build()

        client.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(request: Request?, e: IOException?) {
                    e?.printStackTrace()
                    loading.postValue(false)
                }

                override fun onResponse(response: Response?) {
                    try {
                        val gson = Gson()
                        val result = response?.body()?.string() ?: ""
                        // Gson returns null for an empty body, so the property access below then
                        // throws and the catch clears loading.
                        val playlist = gson.fromJson(result, Playlist::class.java)

                        // If playlists was never loaded, the created playlist is not cached and
                        // null is posted instead.
                        playlists.value?.let {
                            // The owner name comes from the userInfo cached by the last
                            // fetchPlaylists, or is blank if no fetch has run yet.
                            playlist.userName = userInfo.value?.userName ?: ""
                            updatePlaylistArt(playlist)
                            it.add(playlist)
                            postPlaylistsValue(it)
                        } ?: postPlaylistsValue(null)

                    } catch (e: Exception) {
                        e.printStackTrace()
                        loading.postValue(false)
                    }
                }

            })
    }

    /**
     * Returns the playlists LiveData at once; the list itself arrives later through postValue.
     */
    fun fetchPlaylists(): MutableLiveData<MutableList<Playlist>> {
        Log.d(logTag, "Fetching playlists from API...")
        loading.value = true

        val request = Request.Builder()
            .url(address)
            .addHeader("Authorization", "Bearer ${loginManager.bearer}")
            .build()

        // Default playlists are read synchronously from the database on the calling thread, and
        // only while none have been stored, so usually only on the first call.
        if(defaultPlaylists.value == null) {
            defaultPlaylists.value = fetchDefaultPlaylists()
        }

        client.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(request: Request?, e: IOException?) {
                    e?.printStackTrace()
                    // A network failure posts an empty list rather than keeping the old one, so
                    // observers see no playlists and loading ends.
                    postPlaylistsValue(mutableListOf())
                }

                override fun onResponse(response: Response?) {
                    try {
                        val gson = Gson()
                        val result = response?.body()?.string() ?: ""
                        val response = gson.fromJson(result, PlaylistsResponse::class.java)
                        val playlistList: MutableList<Playlist>? = response.playlists
                        val currentUserInfo: UserInfo? = response.userInfo

                        userInfo.postValue(currentUserInfo)

                        // Each playlist gets the owner name from this response and has its art
                        // computed before the list is posted.
                        playlistList?.forEach { playlist ->
                            playlist.userName = currentUserInfo?.userName ?: ""
                            updatePlaylistArt(playlist)
                        }
                        postPlaylistsValue(playlistList)

                    } catch (e: Exception) {
                        e.printStackTrace()
                        postPlaylistsValue(mutableListOf())
                    }
                }

            })

        return playlists
    }

    /**
     * Changes only the title of currentItem locally; the matching entry in playlists is not
     * touched and loading is not set.
     */
    fun editPlaylistTitle(id: String?, title: String?) {
        Log.d(logTag, "Editing playlist $id title...")
        val jsonObject = JSONObject()
            .put("title", title)

        val body = RequestBody.create(jsonType, jsonObject.toString())

        val request = Request.Builder()
            .url("$address/$id")
            .addHeader("Authorization", "Bearer ${loginManager.bearer}")
            .put(body)
            .build()

        client.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(request: Request?, e: IOException?) {
                    e?.printStackTrace()
                }

                override fun onResponse(response: Response?) {
                    // A null or empty title leaves the local copy unchanged even though the
                    // request was sent.
                    if (title.isNullOrEmpty()) {
                        return
                    }
                    currentItem.postValue(currentItem.value?.also {
                        it.title = title
                    })
                }

            })
    }

    /**
     * On any response, the local list is rebuilt without entries whose id matches, for example [a,
     * b, c] with id b becomes a new list [a, c]; if no list was cached, null is posted.
     */
    fun deletePlaylist(id: String?) {
        Log.d(logTag, "Deleting playlist $id...")
        loading.value = true

        val request = Request.Builder()
            .url("$address/$id")
            .addHeader("Authorization", "Bearer ${loginManager.bearer}")
            .delete()
            .build()

        client.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(request: Request?, e: IOException?) {
                    e?.printStackTrace()
                    loading.postValue(false)
                }

                override fun onResponse(response: Response?) {
                    postPlaylistsValue(playlists.value?.filter {
                        it.id != id
                    }?.toMutableList())
                }

            })
    }

    /**
     * Sends the track ids and then updates whichever local copy holds that playlist, preferring
     * currentItem over the cached list.
     */
    fun addToPlaylist(playlistId: String, trackList: MutableList<String>){
        Log.d("Playlist", "Adding tracks to $playlistId...")
        loading.value = true

        val jsonObject = JSONObject().put("playlistId", playlistId)
        val trackArray = JSONArray()
        trackList.forEach { trackArray.put(it) }
        jsonObject.put("tracks", trackArray)

        val body = RequestBody.create(jsonType, jsonObject.toString())

        val request = Request.Builder()
            .url("$address/$playlistId/tracks/add")
            .addHeader("Authorization", "Bearer ${loginManager.bearer}")
            .post(body)
            .build()

        client.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(request: Request?, e: IOException?) {
                    e?.printStackTrace()
                    loading.postValue(false)
                }

                override fun onResponse(response: Response?) {
                    if (currentItem.value?.id == playlistId) {
                        // The same currentItem instance gets the new tracks and is then reposted,
                        // and loading is cleared directly because postPlaylistsValue is not called
                        // on this branch.
                        currentItem.postValue(currentItem.value.also {
                            currentItem.value?.let { item -> addTracksTo(item, trackList) }
                        })
                        loading.postValue(false)
                    }
                    else {
                        // Otherwise the matching playlist inside the cached list is changed in
                        // place and the same list is reposted; an unknown id reposts it unchanged.
                        postPlaylistsValue(playlists.value?.also { itemList ->
                            itemList.firstOrNull { it.id == playlistId }?.let { playlist ->
                                addTracksTo(playlist, trackList)
                            }
                        })
                    }
                }

            })
    }

    /**
     * Sends the ids to remove and then updates currentItem whatever its id; the cached playlists
     * list is not changed.
     */
    fun removeFromPlaylist(playlistId: String, trackList: MutableList<String>){
        Log.d("Playlist", "Removing tracks from $playlistId...")
        loading.value = true

        val jsonObject = JSONObject().put("playlistId", playlistId)
        val trackArray = JSONArray()
        trackList.forEach { trackArray.put(it) }
        jsonObject.put("tracks", trackArray)

        val body = RequestBody.create(jsonType, jsonObject.toString())

        val request = Request.Builder()
            .url("$address/$playlistId/tracks/remove")
            .addHeader("Authorization", "Bearer ${loginManager.bearer}")
            .post(body)
            .build()

        client.newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(request: Request?, e: IOException?) {
                    e?.printStackTrace()
                    loading.postValue(false)
                }

                override fun onResponse(response: Response?) {
                    currentItem.postValue(currentItem.value.also {
                        // Drops every track whose id is in trackList, for example [t1, t2, t3]
                        // minus [t2] gives [t1, t3]; a missing track list becomes empty.
                        it?.tracks = it?.tracks?.filter { track ->
                            !trackList.contains(track.id)
                        }?.toMutableList() ?: mutableListOf()
                        it?.let { playlist -> updatePlaylistArt(playlist) }
                    })
                    loading.postValue(false)
                }

            })
    }

    /**
     * Both posts use postValue, so this can be called from the OkHttp callback threads.
     */
    private fun postPlaylistsValue(items: MutableList<Playlist>?) {
        this.playlists.postValue(items)
        loading.postValue(false)
    }

    /**
     * Rebuilds assetIds from the covers of the first album of each track, skipping repeats and
     * stopping at four. For covers A, A, B, C, D, E it yields A, B, C, D: the sixth track finds
     * four entries and returns.
     */
    private fun updatePlaylistArt(playlist: Playlist) {
        try {
            when {
                playlist.tracks.isNotEmpty() -> {
                    playlist.assetIds = mutableListOf()
                    playlist.tracks.forEach { track ->
                        // At most four covers are collected for the playlist art
                        if (playlist.assetIds.size == 4) {
                            // Returns from the whole method, not only the current loop step,
                            // because forEach is inlined.
                            return
                        }
                        // Each track's album lookup runs in its own database.use block, with the
                        // database as this.
                        database.use {
                            val albums = Track.getAlbumsFromTrackId(this, track.id)
                            if (albums != null && albums.isNotEmpty()) {
                                val album = albums[0]
                                album.coverImageId?.let {
                                    if (!playlist.assetIds.contains(it)) playlist.assetIds.add(it)
                                }
                            }
                        }
                    }
                }
                else -> playlist.assetIds = mutableListOf(null)
            }
        } catch (e: Exception) {
            // A lookup failure leaves assetIds with whatever covers were collected before it.
            e.printStackTrace()
        }
    }

    /**
     * Appends only ids not already present, so existing [t1] plus [t1, t2] gives [t1, t2]. A
     * repeated id in trackList is also added once, because the second pass finds the first one.
     */
    private fun addTracksTo(playlist: Playlist, trackList: MutableList<String>) {
        playlist.also {
            trackList.forEach { trackId ->
                val track = it.tracks.firstOrNull { item -> item.id == trackId }
                if(track == null) {
                    it.tracks.add(PlaylistTrack(trackId, type = "track"))
                }
            }

            updatePlaylistArt(it)
        }
    }

    /**
     * Builds Playlist objects from the DefaultPlaylist rows in the database, using empty strings
     * for missing ids, titles and creators. Any exception gives an empty list.
     */
    private fun fetchDefaultPlaylists(): MutableList<Playlist>? {
        return try {
            var response: MutableList<Playlist>? = null
            database.use {
                response = DefaultPlaylist.getPlaylists(this).map {
                    val tracks = it.tracks(this).map { track ->
                        PlaylistTrack(track.trackId ?: "", "track")
                    }
                    // A missing creation date uses the current time, and Calendar months are
                    // zero-based, so a March date gives month 2 in displayDate.
                    val calendar = Calendar.getInstance()
                    calendar.time = it.creationDate ?: Date()
                    Playlist(
                        id = it.playlistId ?: "",
                        title = it.title ?: "",
                        userName = it.creator ?: "",
                        createdAt = calendar.time,
                        displayDate = DisplayDate(calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.YEAR)),
                        tracks = tracks.toMutableList(),
                        assetIds = mutableListOf(it.albumArtId),
                        type = "default-playlist"
                    )
                }.toMutableList()
            }
            response
        } catch (e: Exception){
            e.printStackTrace()
            mutableListOf()
        }
    }
}
