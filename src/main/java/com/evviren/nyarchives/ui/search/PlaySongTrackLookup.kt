/*
 * Given an open database, finds the Track matching the search element's contentfulId, which may be
 * null.
 */
package com.evviren.nyarchives.ui.search

import android.database.sqlite.SQLiteDatabase

import com.evviren.nyarchives.data.Track

internal class PlaySongTrackLookup(private val item: SearchElement) : (SQLiteDatabase) -> Track? {

    override fun invoke(db: SQLiteDatabase) =
            Track.withContentfulId(db, item.contentfulId)

}
