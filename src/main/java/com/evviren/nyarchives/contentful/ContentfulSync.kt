/*
 * Applies one page of a Contentful sync response to the local database and returns the token for
 * the next page, if any. process walks the response's items inside a single transaction: entries
 * are sent by content type to their model factories, assets are stored, and deleted entries and
 * assets are removed. Any exception from one item is logged and that item is skipped. On the last
 * page, the new sync token is saved as a LastUpdate. processFTS5 first writes the searchable entry
 * types into the FTS5 database and then calls process on the same JSON.
 */
package com.evviren.nyarchives.contentful

import android.net.Uri
import android.util.Log
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.analytics.Analytics
import com.evviren.nyarchives.data.Album
import com.evviren.nyarchives.data.Artist
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.data.ContentfulItem
import com.evviren.nyarchives.data.DefaultPlaylist
import com.evviren.nyarchives.data.Entry
import com.evviren.nyarchives.data.ExtraAudioVideo
import com.evviren.nyarchives.data.LastUpdate
import com.evviren.nyarchives.data.Lyrics
import com.evviren.nyarchives.data.NewsArticle
import com.evviren.nyarchives.data.Page
import com.evviren.nyarchives.data.Plan
import com.evviren.nyarchives.data.PlanBenefit
import com.evviren.nyarchives.data.Track
import com.evviren.nyarchives.data.book.Book
import com.evviren.nyarchives.data.boxset.BoxSet
import com.evviren.nyarchives.data.charts.Chart
import com.evviren.nyarchives.data.contrarian.ContrarianPage
import com.evviren.nyarchives.data.film.Film
import com.evviren.nyarchives.data.frontPage.LeftSideIcon
import com.evviren.nyarchives.data.frontPage.PostIt
import com.evviren.nyarchives.data.movieNight.MovieFilmCategory
import com.evviren.nyarchives.data.movieNight.MovieFilmSubCategory
import com.evviren.nyarchives.data.movieNight.MovieNightFilm
import com.evviren.nyarchives.database.FTS5Database
import com.evviren.nyarchives.database.NYDatabase
import io.requery.android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.transaction
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import java.util.Date

class ContentfulSync(val syncToken: String?):
    ContentfulAction, KoinComponent {
    override val action: String = "contentful/spaces/YOUR_SPACE_ID/sync"
    override fun parameters(): List<Pair<String, Any>> {
        // Without a stored token, this asks for an initial sync of all content; with one, it
        // continues from that token so that only later changes come back.
        return if(syncToken != null) listOf("sync_token" to syncToken) else  listOf("initial" to "true")
    }

    /**
     * This is resolved from Koin when the object is constructed, so an NYDatabase definition must
     * be registered before this action is created.
     */
    val db: NYDatabase = get()

    // Returns the sync token of the next page, or null when there is no further page
    override fun process(json: JsonObject): Any? {
        // In the Contentful sync protocol, a response carries nextPageUrl while more pages remain
        // and carries nextSyncUrl only on the last page.
        val nextPageUrl = json.string("nextPageUrl")
        val nextSyncUrl = json.string("nextSyncUrl")
        val items = json.array<JsonObject>("items")

        val entriesInserted: ArrayList<Any> = ArrayList()
        // All item writes and the token update run in one transaction, so they commit together.
        // Because each item's exceptions are caught inside the loop, one bad item does not roll
        // back the others.
        db.use { val database = this
            database.transaction {
                // When items is missing, the iterator is null and the loop body never runs.
                items?.iterator().let {
                    while (it?.hasNext() == true) {
                        val itemObject = it.next()
                        try {
                            val itemType = ItemType.from(itemObject.obj("sys")?.string("type"))
                            Log.d("[ContentfulSync] type", itemObject.obj("sys")?.string("type") ?: "")

                            // Entries go through insertEntry, assets are stored directly, and
                            // deletion items remove the stored row they name; any other type is
                            // only logged.
                            when (itemType) {
                                ItemType.Entry -> {
                                    val insertedItem = insertEntry(database, itemObject)

                                    // Only these six result types are collected; other entry types
                                    // are still inserted but are not added to the list.
                                    when (insertedItem) {
                                        is Album,
                                        is Track,
                                        is Film,
                                        is NewsArticle,
                                        is Book,
                                        is DefaultPlaylist ->
                                            entriesInserted.add(insertedItem)
                                        else -> Unit
                                    }
                                }
                                ItemType.Asset -> Asset.createAndInsert(database, itemObject)
                                ItemType.DeletedEntry -> Entry.delete(database, itemObject)
                                ItemType.DeletedAsset -> Asset.delete(database, itemObject)
                                else -> Log.d("[ContentfulSync] type", "Unknown itemType!")
                            }
                        } catch (exception: Exception) {
                            // localizedMessage can be null, so a fixed text is logged instead.
                            val message = exception.localizedMessage ?: "Unable to process."
                            Log.e("[ContentfulSync]", message)
                        }
                    }
                }

                // Only the last page has nextSyncUrl, so the token for the next change-only sync
                // is saved once per full pass. It is saved inside the same transaction as that
                // page's items, stamped with the current time.
                if(nextSyncUrl != null) {
                    val token = Uri.parse(nextSyncUrl).getQueryParameter("sync_token")

                    token?.let {
                        LastUpdate.createAndInsert(database, Date(), it)
                    }
                }
            }
        }

        // A non-null return tells the caller to request again with this token. For example, a
        // nextPageUrl ending in ?sync_token=abc returns "abc".
        if(nextPageUrl != null) {
            val token = Uri.parse(nextPageUrl).getQueryParameter("sync_token")
            return token as Any
        }

        // There is no further page, so this sync pass is complete.
        return null
    }

    /**
     * Writes searchable entries into the FTS5 database, then runs process() on the same JSON and
     * returns its next-page token.
     */
    fun processFTS5(json: JsonObject): Any? {
        val items = json.array<JsonObject>("items")

        // The FTS5 database is resolved through Koin at call time, and use closes it when the
        // block ends.
        val fts5Database: FTS5Database = get()
        val database = fts5Database.writableDatabase
        // The block's last expression, process(json), becomes the return value. Callers therefore
        // get the same next-page token as from process, and the main database is updated too.
        return database.use {  database ->
            items?.iterator().let {
                while (it?.hasNext() == true) {
                    val itemObject = it.next()
                    try {
                        val itemType = ItemType.from(itemObject.obj("sys")?.string("type"))
                        // Only entries are indexed here; assets and deletion items are left to
                        // process.
                        when (itemType) {
                            ItemType.Entry -> {
                                insertEntryFTS5(database, itemObject)

                            }
                            else -> Unit
                        }
                    } catch (exception: Exception) {
                        val message = exception.localizedMessage ?: "Unable to process."
                        Log.e("[ContentfulSync]", message)
                    }
                }
            }

            process(json)
        }
    }

    /**
     * Writes the six searchable entry types into the FTS5 database; any other type yields null
     * without writing. Failures are logged, reported to Analytics and turned into a null result.
     */
    private fun insertEntryFTS5(fts5Database: SQLiteDatabase, entryObject: JsonObject): Any? {
        val entry = EntryType.extract(entryObject)

        try {
            val result: ContentfulItem? = when(entry) {
                EntryType.Album -> Album.createAndInsert(fts5Database, entryObject)
                EntryType.Film -> Film.createAndInsert(fts5Database, entryObject)
                EntryType.NewsArticle -> NewsArticle.createAndInsert(fts5Database, entryObject)
                EntryType.Tracks -> Track.createAndInsert(fts5Database, entryObject)
                EntryType.Book -> Book.createAndInsert(fts5Database, entryObject)
                EntryType.Playlist -> DefaultPlaylist.createAndInsert(fts5Database, entryObject)
                else -> null
            }
            // Strips the package from the class name, e.g. "class
            // com.evviren.nyarchives.data.Album" logs as "Inserted class Album"; a null result logs
            // "Inserted null".
            Log.d("[ContentfulSync]_FTS5", "Inserted ${result?.javaClass.toString().replace("com.evviren.nyarchives.data.", "")}")
            return result
        } catch (exception: Exception) {
            // For Unknown, value is null, so the fallback message ends with an empty type name.
            val message = exception.localizedMessage ?: "Unable to insert ${entry.value ?: ""}"
            Log.e("[ContentfulSync]_FTS5", message ,exception)
            Analytics.reportError("Insert Entry", message)
        }

        return null
    }

    /**
     * Sends an entry to the factory for its content type and returns what that factory produced.
     * It returns null for Unknown types and for failures, which are logged and reported to
     * Analytics.
     */
    private fun insertEntry(database: android.database.sqlite.SQLiteDatabase, entryObject: JsonObject): Any? {
        val entry = EntryType.extract(entryObject)
        try {
            val result: Any? = when(entry) {
                EntryType.Album -> Album.createAndInsert(database, entryObject)
                EntryType.Film -> Film.createAndInsert(database, entryObject)
                EntryType.LeftSideIcons -> LeftSideIcon.createAndInsert(database, entryObject)
                EntryType.NewsArticle -> NewsArticle.createAndInsert(database, entryObject)
                EntryType.PostIt -> PostIt.createAndInsert(database, entryObject)
                EntryType.Tracks -> Track.createAndInsert(database, entryObject)
                EntryType.Artist -> Artist.createAndInsert(database, entryObject)
                EntryType.MovieNightFilmCategory -> MovieFilmCategory.createAndInsert(
                    database,
                    entryObject
                )
                EntryType.MovieNightFilm -> MovieNightFilm.createAndInsert(database, entryObject)
                EntryType.Lyrics -> Lyrics.createAndInsert(database, entryObject)
                EntryType.Book -> Book.createAndInsert(database, entryObject)
                EntryType.BoxSet -> BoxSet.createAndInsert(database, entryObject)
                EntryType.ContrarianPage -> ContrarianPage.createAndInsert(database, entryObject)
                EntryType.Chart -> Chart.createAndInsert(database, entryObject)
                EntryType.Page -> Page.createAndInsert(database, entryObject)
                EntryType.ExtraVideoAudio -> ExtraAudioVideo.createAndInsert(database, entryObject)
                EntryType.Plan -> Plan.createAndInsert(database, entryObject)
                EntryType.PlanBenefit -> PlanBenefit.createAndInsert(database, entryObject)
                EntryType.Playlist -> DefaultPlaylist.createAndInsert(database, entryObject)
                EntryType.MovieNightFilmSubCategory -> MovieFilmSubCategory.createAndInsert(database, entryObject)
                else ->  {
                    null
                }
            }

            // Results that are a ContentfulItem are also recorded through Entry.createAndInsert,
            // in addition to their type-specific insert; other results skip this step.
            if(result is ContentfulItem) Entry.createAndInsert(database, result)

            return result
        } catch (exception: Exception) {
            val message = exception.localizedMessage ?: "Unable to insert ${entry.value ?: ""}"
            Log.e("[ContentfulSync] Error", message ,exception)
            Analytics.reportError("Insert Entry", message)
        }

        return null
    }
}
