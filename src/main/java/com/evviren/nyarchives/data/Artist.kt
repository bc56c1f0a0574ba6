/*
 * Maps a Contentful artist entry to a row in the Artist table and back again. fromJSON builds an
 * Artist from the entry JSON, and createAndInsert stores it. Two parsers read an artist from query
 * results, one by column position and one by column name. Deleting an artist also removes its
 * album references.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.beust.klaxon.JsonObject

import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow

data class Artist(override var contentfulId: String, var name: String): ContentfulItem {
    override val tableName: String = Artist.TableName
    
    companion object: NYADataFactory<Artist> {
        const val TableName = "Artist"
        enum class Columns(val column: String) {
            ContentfulId("contentfulId"),
            Name("name")
        }

        /**
         * Reads the two artist columns starting at startIndex and leaves finalRow just past them,
         * so later parsers can continue in the same joined row. With startIndex 3, it reads
         * columns 3 and 4 and ends at 5. When resetAfterParse is set, finalRow returns to
         * startIndex so the parser can handle the next row.
         */
        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<Artist> = object: NYRowParser<Artist>{
            private val resetAfterParseValue = resetAfterParse
            private val startIndexValue = startIndex
            override var finalRow = startIndex
                private set

            override fun parseRow(columns: Array<Any?>): Artist {
                val contentfulId = columns[finalRow++] as String
                val name = columns[finalRow++] as String

                val artist = Artist(contentfulId, name)
                if(resetAfterParseValue) {
                    finalRow = startIndexValue
                }
                return artist
            }
        }

        override fun mapRowParser(): MapRowParser<Artist> = object: MapRowParser<Artist> {

            override fun parseRow(columns: Map<String, Any?>): Artist {
                val contentfulId = columns[Columns.ContentfulId.column] as String
                val name = columns[Columns.Name.column] as String

                return Artist(contentfulId, name)
            }
        }

        fun delete(database: SQLiteDatabase, contentfulId: String) {
            database.delete(Artist.TableName, "${Columns.ContentfulId.column} = {contentfulId}", args = *arrayOf("contentfulId" to contentfulId))
            return AlbumArtistReference.deleteArtistReference(database, contentfulId)
        }

        /**
         * The name comes from the en-US entry of the localized field. A missing id or name throws
         * through the non-null assertions.
         */
        override fun fromJSON(json: JsonObject): Artist {
            val fields = json.obj("fields")

            return Artist(
                    contentfulId = json.obj("sys")?.string("id")!!,
                    name = fields?.obj("name")?.string("en-US")!!
            )
        }

        /**
         * Errors are logged and then rethrown, so callers still see the failure.
         */
        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): Artist {
            try {
                val artist = Artist.fromJSON(json)
                artist.insert(database)
                return artist
            } catch (e: Exception) {
                Log.d("JSON", e.localizedMessage)
                throw e
            }
        }
    }

    override fun insert(database: SQLiteDatabase): Long = database.insertOrThrow( Artist.TableName,
        Columns.ContentfulId.column to contentfulId,
        Columns.Name.column to name)
}
