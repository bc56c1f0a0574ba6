/*
 * Reads timeline entries joined with their image assets from the local database and turns each row
 * into a TimelineItem pair. Both fetch and itemsInBoxSet get the database through Koin, run a raw
 * query that selects all columns, and map each cursor row with Parser. Both return their results
 * in ascending timelineDate order.
 */
package com.evviren.nyarchives.data

import com.evviren.nyarchives.data.boxset.BoxSet
import com.evviren.nyarchives.database.NYDatabase
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.parseList
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class TimelineItem(
    val timelineObject: TimelineObject,
    val asset: Asset
) {
    companion object : KoinComponent {
        class Parser: RowParser<TimelineItem> {
            override fun parseRow(columns: Array<Any?>): TimelineItem {
                // A new parser is made for each row, so its finalRow reflects only this row's
                // TimelineObject columns.
                val objectRowParser = TimelineObject.rowParser()
                val timelineObject = objectRowParser.parseRow(columns)
                // Asset columns follow directly after the TimelineObject columns
                val asset = Asset.rowParser(objectRowParser.finalRow).parseRow(columns)
                return TimelineItem(timelineObject, asset)
            }

        }

        fun fetch(): List<TimelineItem> {
            val database: NYDatabase = get()
            // Stays empty when the query matches no rows.
            var found: List<TimelineItem> = emptyList()
            // The implicit join keeps only timeline objects whose timelineImage matches an
            // existing asset.
            val query = """
                        SELECT *
                        FROM TimelineObject object, Asset asset
                        WHERE object.timelineImage = asset.assetId
                        ORDER BY object.timelineDate ASC
                        """
            database.use {
                val cursor = rawQuery(query, null)
                found = cursor.parseList(Parser())
                cursor.close()
            }

            return found
        }

        fun itemsInBoxSet(boxSet: BoxSet): List<TimelineItem> {
            val database: NYDatabase = get()
            // This query picks the albums linked to the box set through BoxSetAlbumReference, adds
            // a constant 'album' type column, and joins each album's cover asset.
            val sql = "SELECT  *\n" +
                    "FROM (SELECT ref.albumID as albumID,timelineDate, coverImageId,'album' as type FROM Album timeline \n" +
                    "         INNER JOIN (SELECT albumId FROM \"BoxSetAlbumReference\" where boxSetId = ?) ref \n" +
                    "         ON timeline.contentfulId = ref.albumID)album\n" +
                    "INNER JOIN (SELECT * FROM Asset )asset \n" +
                    "ON album.coverImageId=asset.assetId  \n" +
                    "ORDER BY timelineDate ASC"
            val found = database.use {
                // The box set's contentfulId fills the single ? placeholder.
                val cursor = rawQuery(sql, arrayOf(boxSet.contentfulId))
                val items = cursor.parseList(Parser())
                cursor.close()
                items
            }

            return found
        }
    }
}
