/*
 * Gets the search categories and their type through its constructor and builds one section for
 * each category once the view exists. onViewCreated hands that work to OnViewCreatedWork in a
 * coroutine, and addCategory inflates a list for each category and routes every row the user
 * selects to open. open hides the keyboard and acts on the element's type. A song goes to
 * playSong, which looks up the track in the database in the background, builds a one-track
 * playlist and passes it to PlaySongAction. An article posts a switch to its newspaper page, and
 * any failure comes back on the UI thread to handleError.
 */
package com.evviren.nyarchives.ui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.R
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.InvalidData
import com.evviren.nyarchives.data.contrarian.ContrarianPage
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.playback.MusicPlayer
import com.evviren.nyarchives.playlist.PlaylistFactory
import com.evviren.nyarchives.ui.main.MainFragment
import com.evviren.nyarchives.utils.NotFreeError

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import nl.komponents.kovenant.functional.bind
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.failUi

import org.greenrobot.eventbus.EventBus
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * The results of songs (songs and outtakes) or news (by column) as titled lists; a song plays, an
 * article opens its newspaper page.
 */
class MultipleCategorySearchResults(val results: ArrayList<SearchCategory>, val type: String) : Fragment(), KoinComponent {

    /**
     * Resolved from Koin when the fragment is constructed.
     */
    val player: MusicPlayer = get()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.search_multiple_category_results, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Inside launch, this is the coroutine scope, so the fragment is passed with the qualified
        // this.
        GlobalScope.launch { OnViewCreatedWork(this@MultipleCategorySearchResults).run() }
    }

    /** One titled list a category; a lone category needs no title. */
    fun addCategory(single: Boolean) {
        // With no view, or no search_categories layout in it, nothing is added.
        val container = view?.findViewById<LinearLayout>(R.id.search_categories) ?: return
        // Sections are added in the order of results.
        results.forEach { category ->
            val section = layoutInflater.inflate(R.layout.search_category, container, false)
            section.findViewById<TextView>(R.id.category_title).apply {
                text = category.title
                visibility = if (single) View.GONE else View.VISIBLE
            }
            section.findViewById<RecyclerView>(R.id.categoryResults).apply {
                layoutManager = LinearLayoutManager(context)
                // A row selected in any section goes to open.
                adapter = SearchAdapter(category.results).also { it.onItemSelected = ::open }
            }
            container.addView(section)
        }
    }

    private fun open(item: SearchElement) {
        hideKeyboard()
        // Types other than the songs and news columns do nothing.
        when (item.type) {
            Categories.Songs.column -> playSong(item)
            Categories.News.column -> {
                // The newspaper numbers its pages from 1.
                val page = ContrarianPage.pages().indexOfFirst { it.title.equals(item.page, true) }
                if (page >= 0) EventBus.getDefault().post(MainFragment.SwitchToContrarian(page + 1))
            }
        }
    }

    /**
     * The song alone as a playlist. For a listener without a subscription the playlist keeps free
     * songs only, so an empty one means the song is not free.
     */
    private fun playSong(item: SearchElement) {
        // The lookup runs in a kovenant task. A null result becomes InvalidData, which skips the
        // next steps and reaches failUi. listOfNotNull drops a null trackId, which leaves the
        // playlist empty.
        task { get<NYDatabase>().use(PlaySongTrackLookup(item)) ?: throw InvalidData() }
            .bind { PlaylistFactory.createPlaylist(it.title, listOfNotNull(it.trackId)) }
            .then(PlaySongAction(this))
            .failUi { handleError(it) }
    }

    fun handleError(exception: Exception) {
        // NotFreeError and InvalidData both show the free-content alert. Any other error is
        // reported with its message, or with its toString when the message is null.
        when (exception) {
            is NotFreeError, is InvalidData -> EventBus.getDefault().post(MainFragment.ShowFreeAlert())
            else -> Analytics.reportError("search", exception.message ?: exception.toString())
        }
    }
}
