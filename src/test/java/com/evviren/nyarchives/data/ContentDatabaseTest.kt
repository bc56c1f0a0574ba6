/*
 * Feeds the JSON sync items kept under stubs/server/data through ContentfulSync into the bundled
 * SQLite database and the FTS5 search database, then reads them back through each model's own
 * query methods. Each test starts from a copy of the bundled database made in the @Before step and
 * takes the NYDatabase from Koin's global container, so the copy must be in place before any sync
 * runs. The helpers build sync pages shaped like the service's responses: an items array plus a
 * nextSyncUrl carrying sync_token=token-1. Tests then process the whole data set, an edited copy
 * of it, or deletion records, and assert on the rows.
 */
package com.evviren.nyarchives.data

import android.content.Context
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.evviren.nyarchives.contentful.ContentfulSync
import com.evviren.nyarchives.data.book.BookEntry
import com.evviren.nyarchives.data.boxset.BoxSetEntry
import com.evviren.nyarchives.data.charts.Chart
import com.evviren.nyarchives.data.contrarian.ContrarianPage
import com.evviren.nyarchives.data.film.FilmEntry
import com.evviren.nyarchives.data.frontPage.LeftSideItem
import com.evviren.nyarchives.data.frontPage.PostIt
import com.evviren.nyarchives.data.movieNight.MovieFilmCategory
import com.evviren.nyarchives.data.movieNight.MovieFilmSubCategory
import com.evviren.nyarchives.data.movieNight.MovieNightFilm
import com.evviren.nyarchives.database.DBCopier
import com.evviren.nyarchives.database.FTS5Database
import com.evviren.nyarchives.database.NYDatabase
import java.io.File
import java.util.Date
import org.jetbrains.anko.db.select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sync's entries (stubs/server/data) go into the bundled database and come back out. */
@RunWith(RobolectricTestRunner::class)
class ContentDatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Set in copyBundledDatabase; each test reads through anko's use block, whose receiver is the
     * SQLiteDatabase the queries run on.
     */
    private lateinit var database: NYDatabase

    /**
     * Parses one stored item; path is relative to stubs/server/data and has no .json suffix, which
     * is why items strips it from file names. A missing or malformed file throws and fails the
     * test.
     */
    private fun item(path: String) = Parser.default().parse(File("stubs/server/data/$path.json").reader()) as JsonObject
    /**
     * Sorts the file names so every page carries its items in a fixed order; list() returns null
     * for a missing folder, which !! turns into an exception.
     */
    private fun items(folder: String) = File("stubs/server/data/$folder").list()!!.sorted().map { item("$folder/${it.removeSuffix(".json")}") }
    /**
     * Wraps items as one sync response page; the list is copied into a mutable one because
     * klaxon's JsonArray is built on a MutableList.
     */
    private fun page(items: List<JsonObject>) =
        JsonObject(mutableMapOf("items" to JsonArray(items.toMutableList()), "nextSyncUrl" to "https://content.example/sync?sync_token=token-1"))
    /**
     * A getter, so each use re-reads the files and yields fresh JsonObjects, with every asset
     * ahead of every entry in the items array.
     */
    private val everything get() = page(items("assets") + items("entries"))

    @Before
    fun copyBundledDatabase() {
        // get() blocks on the copy, so no test queries a half-copied file.
        DBCopier.copyIfNeeded(context, "NyArchives.sqlite", 62).get()
        database = GlobalContext.get().get()
    }

    @Test
    fun everyContentTypeIsReadBackThroughItsOwnQueries() {
        // Before any sync the copied database has no LastUpdate row, so read returns null.
        assertNull(database.use { LastUpdate.read(this) })
        // A second sync of the same items replaces the rows.
        ContentfulSync(null).process(everything)
        // The second pass runs with a token, as an incremental sync would, over the same items.
        ContentfulSync("token-1").process(everything)
        database.use {
            // The token read back is token-1, the value both of this sync's argument and of the
            // page's nextSyncUrl.
            assertEquals("token-1", LastUpdate.read(this)!!.syncToken)

            val album = AlbumEntry.item("album-prairie-lights")!!.album
            assertEquals("https://images.ctfassets.net/archive-space/cover-prairie/0a1b2c/prairie-lights.png",
                AlbumEntry.item("album-prairie-lights")!!.asset.url)
            assertEquals("Elliot Mayne\nMarlow Quinn", album.producedBy)
            assertTrue(album.hasDetails)
            assertEquals("The Tumbleweeds", album.artist(this)!!.name)
            // Five track-and-lyrics rows come back here, while tracks below yields only four free
            // flags, so the two queries do not return the same set.
            assertEquals(listOf("T_001", "T_002", "T_003", "T_004", "T_005"), album.tracksAndLyrics(this).map { it.track.trackId })
            assertEquals(listOf(true, true, false, false), album.tracks(this).map { it.free })
            assertEquals("Harvest Wind", TrackAndLyrics.forTrack("T_001")!!.lyrics!!.songTitle)
            assertTrue(Track.isOuttake(this, "track-barn-jam"))
            assertTrue(Chart.chartForType(this, Chart.ChartType.Top40).list.contains("T_007"))
            val chartTracks = Track.tracksForIds(this, listOf("T_001", "T_007"))
            // T_001 and T_007 belong to different artists, so the map built for these chart tracks
            // holds two distinct names.
            assertEquals(setOf("The Tumbleweeds", "Marlow Quinn"), TrackRefAndArtist.artistMapForTracks(this, chartTracks).values.map { it.name }.toSet())

            // The timeline lists all five releases in this order across the album, book, film and
            // box set kinds.
            assertEquals(listOf("album-prairie-lights", "album-rusted-wheels", "book-road-notes", "film-dust-and-lanterns", "boxset-early-years"),
                TimelineItem.fetch().map { it.timelineObject.objectId })
            assertEquals("BK_001", BookEntry.item("book-road-notes")!!.book.bookID)
            assertEquals("film-artwork", FilmEntry.item("film-dust-and-lanterns")!!.asset.assetId)
            assertEquals(2, BoxSetEntry.item("boxset-early-years")!!.boxSet.items()!!.size)

            // single() fails if more than one playlist is stored, e.g. if the second sync had
            // added rows instead of replacing them.
            val playlist = DefaultPlaylist.getPlaylists(this).single()
            // The description keeps its line break and the spaces around it exactly as stored.
            assertEquals("Songs for a long drive. \n Picked by the archivist.", playlist.description)
            assertEquals(setOf("T_001", "T_004", "T_007"), playlist.tracks(this).map { it.trackId }.toSet())

            val pages = ContrarianPage.pages()
            assertEquals(listOf("page-1", "page-2"), pages.map { it.title })
            // The web-only article is left out, sticky first.
            val articles = NewsArticle.articlesForPage(pages[0].contentfulId)
            assertEquals(listOf("N_001", "N_002", "N_003"), articles.map { it.articleId })
            // Two Markdown image links pointing at the images host are expected in the first
            // article's body, counted by the bracket and parenthesis that open each link target.
            assertEquals(2, Regex("\\]\\(https://images").findAll(articles[0].bodyText).count())
            assertEquals(640L, Asset.withContentfulId(this, "700000004")!!.width)
            assertEquals("faq", Page.withId("faq").pageId)
            // The row is read with anko's select and the table's row parser; parseSingle fails
            // unless exactly one row exists.
            assertEquals("extra-thumb", select(ExtraAudioVideo.TableName).parseSingle(ExtraAudioVideo.mapRowParser()).VimeoThumbnail)

            assertEquals(listOf(Plan.PlanType.Unlimited, Plan.PlanType.Rust, Plan.PlanType.Patron), Plan.plans.map { it.planType })
            assertEquals(3, Plan.getPlanBenefitsForId(this, "VKlF9jUVLX6XVsEchE4bN").size)
            assertEquals(listOf(1L, 2L, 3L), PlanBenefit.allBenefits.map { it.positionNumber })
            assertEquals(listOf(0L, 1L), PostIt.fetch(this).map { it.itemOrder })
            assertEquals(listOf("icon-albums", "icon-news", "icon-movies"), LeftSideItem.fetch(this).map { it.asset.assetId })

            assertEquals(listOf("feature-films", "concert-films"), MovieFilmCategory.obtainCategories().map { it.simplifiedTitle })
            assertEquals(listOf(1, 2), MovieFilmCategory.obtainCategories().map { it.categoryOrder })
            assertEquals("Classics", MovieFilmSubCategory.obtainSubCategories().single().title)
            assertEquals(1, MovieFilmSubCategory.obtainSubCategories().single().position)
            // The result depends on the current time, so the test expects both stub films to be
            // dated after the moment it runs.
            val films = MovieNightFilm.onOrAfterDate(Date())
            assertEquals(listOf(false, true), films.map { it.isFree })
            // The vimeo ids come back in the reverse of their numeric order, so this checks the
            // query's own ordering.
            assertEquals(listOf("700000002", "700000001"), films.map { it.movieToPlay.vimeoId })
            assertEquals("vimeo/jpg", films[1].obtainPostersMap.values.single().type)
        }
    }

    @Test
    fun aSecondArtistNoArtistNoReleaseDateAndADividerReadBack() {
        // The items are built once and kept, so the local helpers below can edit single entries in
        // place before the one sync.
        val items = items("assets") + items("entries")
        // Finds an item by its sys.id; single throws if the id is missing or repeated.
        fun fields(id: String) = items.single { it.obj("sys")!!.string("id") == id }.obj("fields")!!
        fun json(text: String) = Parser.default().parse(StringBuilder(text)) as JsonObject
        // Adds a second link to the album's en-US artists list, shaped like the entry links the
        // sync sends.
        fields("album-prairie-lights").obj("artists")!!.array<JsonObject>("en-US")!!.add(json("""{"sys":{"type":"Link","linkType":"Entry","id":"artist-marlow"}}"""))
        fields("album-rusted-wheels").remove("artists")
        fields("track-barn-jam").remove("releaseDate")
        // The field is given as an en-US map, like every other localised field.
        fields("article-barn-tapes")["titleDivider"] = json("""{"en-US": 2}""")
        ContentfulSync(null).process(page(items))
        database.use {
            // With two artists linked, the album still resolves an artist.
            assertNotNull(AlbumEntry.item("album-prairie-lights")!!.album.artist(this))
            // A playlist's rows carry their album's artist references, or none.
            assertEquals(setOf("T_001" to "artist-tumbleweeds", "T_001" to "artist-marlow", "T_007" to null),
                TrackPlaylistEntry.itemsForTracks(this, Track.tracksForIds(this, listOf("T_001", "T_007")))
                    .map { it.track.trackId to it.albumArtistReference?.artistId }.toSet())
            // The missing releaseDate field reads back as null rather than failing the sync.
            assertNull(Track.withContentfulId(this, "track-barn-jam")!!.releaseDate)
            // The divider value 2 reaches the article row.
            assertEquals(2, NewsArticle.articlesForPage(ContrarianPage.pages()[0].contentfulId).single { it.articleId == "N_001" }.titleDivider)
        }
    }

    @Test
    fun deletionsFromTheSyncRemoveTheirRows() {
        // A deletion record is only a sys object with its type and id.
        fun deleted(type: String, id: String) = Parser.default().parse(StringBuilder("""{"sys":{"type":"$type","id":"$id"}}""")) as JsonObject
        ContentfulSync(null).process(everything)
        // The token sync carries only deletions: two entries and one asset.
        ContentfulSync("token-1").process(page(listOf(deleted("DeletedEntry", "track-harvest-wind"),
            deleted("DeletedEntry", "book-road-notes"), deleted("DeletedAsset", "cover-rusted"))))
        database.use {
            assertNull(Track.withContentfulId(this, "track-harvest-wind"))
            assertNull(BookEntry.item("book-road-notes"))
            // Deleting only the cover asset also makes the album entry unreadable, as AlbumEntry
            // pairs an album with its asset.
            assertNull(AlbumEntry.item("album-rusted-wheels"))
            // The deleted book also leaves the timeline.
            assertFalse(TimelineItem.fetch().any { it.timelineObject.objectId == "book-road-notes" })
        }
    }

    @Test
    fun searchTablesAnswerFts5QueriesInBm25Order() {
        // Only the FTS5 pass runs, filling the search database from the same page without the main
        // database sync.
        ContentfulSync(null).processFTS5(everything)
        // Also taken from Koin; it is closed at the end of the test.
        val search = GlobalContext.get().get<FTS5Database>().readableDatabase
        // Queries each Virtual table through its table-valued form with the terms bound as a
        // parameter, then orders by bm25 with one weight per column in column order; bm25 scores
        // better matches lower, so ascending order puts the best first. The cursor is drained into
        // a list of contentfulIds and closed by use.
        fun find(table: String, terms: String, weights: String) =
            search.rawQuery("SELECT contentfulId FROM Virtual$table(?) ORDER BY bm25(Virtual$table, $weights)", arrayOf(terms))
                .use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }

        // The title weighs most: the barn-titled outtake comes before tracks recorded in the barn.
        assertEquals("track-barn-jam", find("Track", "barn", "0, 0,10.0,5.0,5.0,5.0,1.0,1.0").first())
        // Five tracks match the term in some column, so the search finds more than the title
        // match.
        assertEquals(5, find("Track", "barn", "0, 0,10.0,5.0,5.0,5.0,1.0,1.0").size)
        assertEquals(listOf("album-prairie-lights"), find("Album", "prairie", "0, 0,10.0,5.0,1.0,1.0,1.0,1.0,5.0,10.0"))
        assertEquals("article-barn-tapes", find("News", "barn", "0,0,10.0,2.0,1.0,3.0,1.0,1.0,5.0,1.0,5.0").first())
        assertEquals(listOf("playlist-road-songs"), find("Playlist", "road", "0,0,10.0,5.0,0"))
        assertEquals(listOf("book-road-notes"), find("Book", "letters", "0,0,10.0,5.0,2.0"))
        assertEquals(listOf("film-dust-and-lanterns"), find("Film", "lanterns", "0,0,10.0,5.0,5.0,2.0,1.0,1.0,1.0"))
        search.close()
    }
}
