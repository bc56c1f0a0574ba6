/*
 * Runs the app's search over a full-text (FTS5) database and a regular database, and keeps the
 * results for each category so a tabbed screen can read them. search works on the IO dispatcher
 * and takes one of two paths: the words Outtakes or Bootlegs list those tracks and albums straight
 * from the regular database, and any other text is first quoted into cleanedTerms, which every
 * full-text query binds. In the free-text path, album and song results feed each other: tracks of
 * matched albums join the song list, and albums holding matched songs join the album list. When a
 * non-empty search ends it posts 1 or 4 to searchStage, and the UI then reads the results through
 * getCategoryTabsToShow, getTypeByPosition, getResults and getResultsInSubCategories, which all
 * use the same six-slot category order. clearSearch empties every result and sets the stage back
 * to 0.
 */
package com.evviren.nyarchives.ui.search

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beust.klaxon.Klaxon
import com.evviren.nyarchives.data.Track
import com.evviren.nyarchives.data.contrarian.ContrarianPage
import com.evviren.nyarchives.database.FTS5Database
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.ui.main.contrarian.PageTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.db.parseList

/**
 * Full-text matching runs against database, while normalDatabase serves the category listings and
 * the per-track outtake checks.
 */
class SearchViewModel(val database: FTS5Database, val normalDatabase: NYDatabase) :
	ViewModel() {

	/**
	 * Set by cleanAndModifySearch and bound as the only argument of every full-text query, so it
	 * must be set before searchResultsForCategory runs.
	 */
	var cleanedTerms : String?=null
	var originalTerm : String?=null

	val oldTerm = MutableLiveData<String>()

	/**
	 * Starts at 0 and is set back to 0 by clearSearch; search posts 1 when some tab has results
	 * and 4 when none do. postValue is used because it can be called from a background thread.
	 */
	val searchStage = MutableLiveData<Int>().apply { postValue(0) }

	/**
	 * Each list stays null until it is searched, and is also null when its query throws; songs and
	 * news are kept as lists of SearchCategory groups instead.
	 */
	private var playlistsResults: List<SearchElement>? = null
    private var albumsResults: List<SearchElement>? = null
	private var filmsResults: List<SearchElement>? = null
	private var booksResults: List<SearchElement>? = null
	private var songsFiltered = ArrayList<SearchCategory>()
	private var newsFiltered = ArrayList<SearchCategory>()

    /**
     * Runs the block on Dispatchers.IO and hands back its result, so the database work inside
     * search stays off the main thread.
     */
    private suspend fun <T> withIO(block: suspend CoroutineScope.() -> T): T {
        return withContext(Dispatchers.IO, block)
    }

	fun search(terms: String){
		viewModelScope.launch {
            withIO {
                // Only non-empty terms are searched
                if (terms.isNotEmpty()) {

                    when {
                        // Matching ignores case, so "bootlegs" and "OUTTAKES" both choose this
                        // path; the flag passed on is true only for Bootlegs.
                        terms.equals("Outtakes", true) || terms.equals("Bootlegs", true) -> {
                            songsFiltered = searchBySongType(terms.equals("Bootlegs", true))
                            albumsResults = searchByAlbumType(terms.equals("Bootlegs", true))
                        }// Outtakes or Bootlegs category
                        else -> {// Free text search
                            // This must run first, because each full-text query below binds
                            // cleanedTerms.
                            cleanAndModifySearch(terms)
                            Log.d("search", "searching for terms  $cleanedTerms")
                            // Start Searching on each category
                            albumsResults = searchResultsForCategory(
                                Categories.Albums.column,
                                "title,releaseDate,name,coverImageId",
                                "0, 0,10.0,5.0,1.0,1.0,1.0,1.0,5.0,10.0",
                                "LEFT JOIN   AlbumArtistReference artref ON artref.albumId = temporal.contentfulId \n                    LEFT JOIN Artist ON artref.artistId= Artist.contentfulId"
                            )
                            // Search of Songs in Categories
                            val songs = searchResultsForCategory(
                                Categories.Songs.column,
                                "temporal.title,temporal.releaseDate,name, null as  coverImageId",
                                "0, 0,10.0,5.0,5.0,5.0,1.0,1.0",
                                "LEFT JOIN AlbumTrackReference trackRef on \ttrackRef.trackId=temporal.contentfulId\t\t\n\t\t\t\t\tLEFT JOIN   AlbumArtistReference artref ON artref.albumId =trackRef.albumId \n                    LEFT JOIN Artist ON artref.artistId= Artist.contentfulId GROUP BY cid"
                            )
                            // Search of Songs in Albums
                            val songsInAlbums = songs?.plus(searchSongsInAlbums())
                            //Delete duplicates
                            val noDuplicatedSongs = songsInAlbums?.distinctBy { it.contentfulId }
                            // Filter Songs in Categories
                            songsFiltered = filterSongsInCategories(
                                noDuplicatedSongs ?: emptyList(),
                                "SONGS",
                                "OUTTAKES"
                            )
                            // Search of Albums that contains Songs and complete albums
                            val allAlbums = albumsResults?.plus(searchAlbumsWithSongs(noDuplicatedSongs))
                            //Delete duplicates
                            albumsResults = allAlbums?.distinctBy { it.contentfulId }

                            // By now songs have been joined with the tracks of matched albums and
                            // deduplicated, and albums with the albums holding those songs. The
                            // weight strings give bm25 one weight per column of the virtual table,
                            // in column order.
                            filmsResults = searchResultsForCategory(
                                Categories.Films.column,
                                "title,releaseDate,directedBy,movieArtWorkId",
                                "0,0,10.0,5.0,5.0,2.0,1.0,1.0,1.0"
                            )
                            // The suffix follows the join, so only rows with available=1 are kept,
                            // ordered by page and then newest date first. groupBy keeps this order
                            // inside each group later on.
                            val news = searchResultsForCategory(
                                Categories.News.column,
                                "headline,date,excerpt,image1,byline,page,column",
                                "0,0,10.0,2.0,1.0,3.0,1.0,1.0,5.0,1.0,5.0",
                                " WHERE available=1 ORDER BY page,date DESC"
                            )
                            //Filter news by category
                            newsFiltered = filterNewsInCategories(news ?: emptyList())


                            // A weight of 0 gives that column no say in the bm25 rank, so here
                            // only the later columns count.
                            booksResults = searchResultsForCategory(
                                Categories.Books.column,
                                "title,releaseDate, Author,imageId",
                                "0,0,10.0,5.0,2.0"
                            )
                            playlistsResults = searchResultsForCategory(
                                Categories.Playlists.column,
                                "title,playlistDate, creator,albumArtId",
                                "0,0,10.0,5.0,0"
                            )

                        }
                    }
                    // End search: 1 when any tab has results, 4 when nothing was found.
                    searchStage.postValue(
                        if (getCategoryTabsToShow().contains(true)) 1 else 4
                    )
                }
            }
        }
	}

	/*
		Search
		Given a category table, returns all its records that matches the search terms
	*/
	private fun searchResultsForCategory(table: String, fields: String, weights:  String, complement: String = ""): List<SearchElement>? {
		Log.d("search","Searching $table.....")
		// The table name is written into the type column, so each row says which category it came
		// from. Virtual$table(?) takes the match expression as an argument, and complement is
		// pasted after the join to add joins, a GROUP BY, or a WHERE and ORDER BY.
		val query = """SELECT '$table' as type, cid,$fields FROM  $table temporal
            INNER JOIN (SELECT contentfulId as cid FROM Virtual$table(?) ORDER BY bm25( Virtual$table,$weights))ref
                    ON temporal.contentfulId = ref.cid $complement""".trimIndent()
		// use closes the database handle once the block returns.
		val db = database.readableDatabase
		return db.use { theDatabase ->
            try {
                val cursor = theDatabase.rawQuery(query, arrayOf(cleanedTerms))
                val results = cursor.parseList(SearchParser())
                cursor.close()
                results
            } catch (e : Exception) {
                Log.d("search",e.message.toString())
                null
            }
		}
	}

	/*
		Search Album that contains the songs
	*/
	private fun searchAlbumsWithSongs(songs: List<SearchElement>?): List<SearchElement> {
        val arrayOfId = songs?.map {it.contentfulId }
        // Leaving early also avoids building an IN () clause with no placeholders.
        if (arrayOfId == null || arrayOfId.isEmpty() ) return arrayListOf()
        // The lambda builds one placeholder per id: for size 3, "?,".repeat gives "?,?,?," and
        // removeSuffix turns it into "?,?,?".
        val query = { size: Int -> """
                        SELECT 'Album' as type, t.contentfulId,t.title,t.releaseDate,name,coverImageId FROM  Album t
                        INNER JOIN (select * from AlbumTrackReference where trackId IN(${"?,".repeat(size).removeSuffix(",")}))trackRef
                        ON t.contentfulId = trackRef.albumId
    					LEFT JOIN AlbumArtistReference artref ON artref.albumId = trackRef.albumId 
                        LEFT JOIN Artist ON artref.artistId = Artist.contentfulId GROUP BY t.contentfulId
                            """.trimIndent() }
		return database.readableDatabase.use { theDatabase ->
            // SQLite binds at most 999 variables in one statement, so the ids go in groups of
            // that many; the caller drops the duplicates that groups give.
            arrayOfId.chunked(999).flatMap { ids ->
                val cursor = theDatabase.rawQuery(query(ids.size), ids.toTypedArray())
                val results = cursor.parseList(SearchParser())
                cursor.close()
                results
            }
        }
	}

	/*
		Search Songs that are contained in albums
	*/
	private fun searchSongsInAlbums(): List<SearchElement> {
        // This reads albumsResults, so it has to run after the album full-text search and before
        // albumsResults is replaced by the list that adds albums holding songs.
        val arrayOfId = albumsResults?.map {it.contentfulId }
        if (arrayOfId == null || arrayOfId.isEmpty() ) return arrayListOf()
        // GROUP BY t.contentfulId keeps one row per track, even when a track sits in several of
        // the given albums.
        val query = { size: Int -> """
                            SELECT 'Track' as type, t.contentfulId,t.title,t.releaseDate,name,null as  coverImageId FROM  Track t
                        INNER JOIN (select * from AlbumTrackReference where albumId IN(${"?,".repeat(size).removeSuffix(",")}))trackRef
                        ON t.contentfulId = trackRef.trackId 	
    					LEFT JOIN   AlbumArtistReference artref ON artref.albumId =trackRef.albumId 
                        LEFT JOIN Artist ON artref.artistId= Artist.contentfulId GROUP BY t.contentfulId
                            """.trimIndent() }
		return database.readableDatabase.use { theDatabase ->
            // SQLite binds at most 999 variables in one statement, so the ids go in groups of
            // that many; the caller drops the duplicates that groups give.
            arrayOfId.chunked(999).flatMap { ids ->
                val cursor = theDatabase.rawQuery(query(ids.size), ids.toTypedArray())
                val results = cursor.parseList(SearchParser())
                cursor.close()
                results
            }
        }
	}

	/*
		Given a  filter (bootleg = true or false) return the songs of bootleg albums
        or the outtake songs
	 */
	private fun searchBySongType(bootleg: Boolean):  ArrayList<SearchCategory> {

		val categories = ArrayList<SearchCategory>()

		// The bootleg query takes tracks linked through AlbumTrackReference to albums with
		// bootleg=1. The other query takes tracks flagged outtake=1 and joins their album only to
		// fetch the artist name. Both group by track id, giving one row per track.
		val query = if (bootleg) {
			"""SELECT '${Categories.Songs.column}' as Type,ref.contentfulid,ref.title,ref.releaseDate,name,null as coverimageid FROM (
           Track INNER JOIN AlbumTrackReference ON Track.contentfulId= AlbumTrackReference.trackId) ref 
                INNER JOIN (SELECT  contentfulId,title FROM Album WHERE bootleg=1 ORDER BY releaseDate DESC) albumRef ON ref.albumId=albumRef.contentfulId
                 LEFT JOIN   AlbumArtistReference artref ON artref.albumId =ref.albumId 
                LEFT JOIN Artist ON artref.artistId= Artist.contentfulId
                GROUP BY ref.contentfulid""".trimIndent()
		} else {
			"""SELECT '${Categories.Songs.column}' as Type,t.contentfulid,t.title,t.releaseDate,name,null as coverimageid  FROM Track t
            LEFT OUTER JOIN AlbumOuttakeTrackReference atr on t.contentfulId = atr.trackId
            LEFT JOIN Album on atr.albumId=Album.contentfulId
            LEFT JOIN  AlbumArtistReference artref ON artref.albumId = atr.albumId
                    LEFT JOIN Artist ON artref.artistId= Artist.contentfulId
            WHERE t.outtake = 1
            GROUP BY t.contentfulId""".trimIndent()
		}
		// These are the same labels that filterSongsInCategories is called with.
		val title : String = if (bootleg) "SONGS" else "OUTTAKES"
		// Exactly one category is always added, and its list may be empty.
		categories.add(SearchCategory(title,executeInNormalDB(query) ?: emptyList()))

		return categories

	}

	/* Given a  filter (bootleg = true or false) return the bootleg albums
	    or the albums that have outtakes
	 */
	private fun searchByAlbumType(bootleg: Boolean): List<SearchElement>?{
		// Albums are chosen by bootleg=1 or by having outtakeTracksTitle set. With no GROUP BY, an
		// album linked to several artists comes back once per artist.
		val query = """ SELECT  '${Categories.Albums.column}' as type, cid, title,releaseDate,name,coverImageId FROM (
        SELECT contentfulId as cid, releaseDate,coverImageId,title FROM Album WHERE ${if (bootleg) "bootleg=1" else "outtakeTracksTitle IS NOT NULL" } ORDER BY releaseDate)
                    LEFT JOIN   AlbumArtistReference artref ON artref.albumId =cid
                    LEFT JOIN Artist ON artref.artistId= Artist.contentfulId 
        """.trimIndent()

		return executeInNormalDB(query)
	}

	private fun executeInNormalDB(sqlStatement : String):List<SearchElement>?{
		// The use helper opens normalDatabase and runs the block with the database as receiver,
		// which is why rawQuery needs no qualifier; any exception becomes null.
		return normalDatabase.use {
            try {
                val cursor = rawQuery(sqlStatement, null)
                val results = cursor.parseList(SearchParser())
                cursor.close()
                results
            } catch (e : Exception) {
                Log.d("search", e.message.toString())
                null
            }
		}
	}

	/* Modifies the terms to search
	*/
	private fun cleanAndModifySearch(terms: String) {

	/*	Terms typed by user are wrapped in quotation marks; a '*' is added after single-word searches
		and after words of up to two characters so that they match as prefixes
	    Example:  Tonight Sinatra =>  "Tonight" "Sinatra"
	              Tonight         =>  "Tonight"*
	*/
        val array = terms.split(" ")
        // Each word is quoted as an FTS5 phrase, and phrases placed side by side must all match.
        // For "Bo Diddley", "Bo" has two characters, so the result is "Bo"* "Diddley" with a
        // trailing space, where * asks for a prefix match.
        var temp = ""
        array.forEach {
            temp = temp.plus("\"" + it + "\"" + (if (it.length >2 && array.size != 1) " " else "* "))
        }
		originalTerm = terms
		cleanedTerms = temp

	}

	/**
	 * It sets LiveData with value rather than postValue, so it must be called on the main thread.
	 */
	fun clearSearch(){
		oldTerm.value = null
		searchStage.value = 0
		songsFiltered.clear()
        albumsResults = emptyList()
		newsFiltered.clear()
        filmsResults = emptyList()
        booksResults = emptyList()
        playlistsResults = emptyList()
	}

	fun getCategoryTabsToShow(): List<Boolean?> {
		// The slots are 0 songs, 1 albums, 2 films, 3 news, 4 books and 5 playlists, matching
		// getTypeByPosition. A null list counts as false.
		val arrayOfBool = arrayOfNulls<Boolean>(6)
		songsFiltered.let { arrayOfBool[0] = !it.isNullOrEmpty() }
        albumsResults.let { arrayOfBool[1] = !it.isNullOrEmpty() }
        filmsResults.let { arrayOfBool[2] = !it.isNullOrEmpty() }
		newsFiltered.let { arrayOfBool[3] = !it.isNullOrEmpty() }
        booksResults.let { arrayOfBool[4] = !it.isNullOrEmpty() }
        playlistsResults.let { arrayOfBool[5] = !it.isNullOrEmpty() }

		return arrayOfBool.toList()
	}

	// Given a category, get the results associated with the category
    fun getResults(type: String): List<SearchElement>? {
		// Songs and news are not handled here and fall to the empty list; their grouped results
		// come from getResultsInSubCategories.
		return  when (type) {
            Categories.Albums.column -> albumsResults
            Categories.Films.column -> filmsResults
            Categories.Books.column -> booksResults
            Categories.Playlists.column -> playlistsResults
			else -> emptyList()
		}
	}

	// Given a category, get the results associated with the category
	fun getResultsInSubCategories(type: String): ArrayList<SearchCategory> {
		return when (type) {
			Categories.Songs.column -> songsFiltered
			Categories.News.column -> newsFiltered
			else -> ArrayList()
		}

	}

	// Given tabs (categories) index return the correspondent type (category)
	fun getTypeByPosition(position: Int): String? {
		return when (position) {
            0 -> Categories.Songs.column //Songs
            1 -> Categories.Albums.column // Albums
            2 -> Categories.Films.column //Films
            3 -> Categories.News.column // Contrarian
            4 -> Categories.Books.column //Books
            5 -> Categories.Playlists.column //Playlist
            else -> null
		}
	}

	/**
	 * Each result is looked up with Track.isOuttake once in each pass. A group is added only when
	 * it is non-empty, with songs before outtakes, so the result holds zero, one or two
	 * categories.
	 */
	private fun filterSongsInCategories(songs: List<SearchElement>?,songsType: String, outtakesType: String):ArrayList<SearchCategory>{

		// given a list of Songs, return them filtered by "Songs section" and Outtakes section"
		val categories = arrayListOf<SearchCategory>()
		songs?.let { results ->
            // get all songs that are real songs
			val justSongs = normalDatabase.use {
				results.filter { !Track.isOuttake(this,it.contentfulId) }
			}
            // get only outtakes
			val outtakes = normalDatabase.use {
				results.filter { Track.isOuttake(this,it.contentfulId) }
			}


			if (justSongs.isNotEmpty()) categories.add(SearchCategory(songsType, justSongs))
			if (outtakes.isNotEmpty()) categories.add(SearchCategory(outtakesType, outtakes))
		}

		return categories
	}

	private fun filterNewsInCategories(news: List<SearchElement>?):ArrayList<SearchCategory>{

		// given a list of news, return them grouped by page and column titles
		val categories = arrayListOf<SearchCategory>()
		// Articles are grouped by page, and a page is matched to these entries by title, ignoring
		// case. Articles whose page has no matching entry are dropped. columnTitles is parsed by
		// Klaxon as a JSON array of PageTitle; with one title, all of the page's articles fall
		// under it.
		val pages = ContrarianPage.pages()

		news?.let { results ->
			// group news by page
            for((k,v) in  results.groupBy { it.page }){
					pages.find { it.title.equals(k, true) }?.let {page ->
						page.columnTitles?.let { titles ->
							Klaxon().parseArray<PageTitle>(titles)?.let { columTitles ->
								if (columTitles.count() == 1) categories.add(SearchCategory(columTitles[0].title, v))
								else{
									// group each article by columns titles
									for ((colTitle,cards) in v.groupBy { it.column }){
                                        // If "right" maps to index 2 but the page has only two
                                        // titles, the last title is used. An unknown column gives
                                        // -1 and also falls to the last title.
                                        val index = decodeColumn(colTitle)
										val title: String = when {
                                            //if index it's a valid column index title equals
											index in 0..(columTitles.count() - 1) -> columTitles[index].title
                                            //otherwise it's the last title
                                            columTitles.isNotEmpty() -> columTitles[columTitles.count()-1].title
                                            else -> "Undefined col in ${page.title}"
										}
										// Two columns can resolve to the same title, for example
										// an unknown column and the last one, and they then become
										// separate categories with equal titles.
										categories.add(SearchCategory(title,cards))
									}
								}
							}
						}
					}

				}
		}
		return categories
	}

	// Map a contrarian column name to its column index
    private fun decodeColumn(colum: String?): Int {
		// Matching ignores case, and null or any other name gives -1.
		return when (colum?.toLowerCase()) {
            "left" -> 0
            "center" -> 1
            "right" -> 2
            "fourth" -> 3
            "fifth" -> 4
            "sixth" ->5
            else -> -1
		}
	}
}
