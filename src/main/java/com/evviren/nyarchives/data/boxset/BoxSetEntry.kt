/*
 * Looks up one box set by id, together with its image asset, in a single joined query on the
 * database obtained from Koin. Parser splits each result row into a BoxSet and an Asset.
 */
package com.evviren.nyarchives.data.boxset

import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.database.NYDatabase

import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.parseOpt
import org.koin.standalone.KoinComponent

data class BoxSetEntry(
    val boxSet: BoxSet,
    val asset: Asset
) {
    companion object : KoinComponent {
        fun item(id: String): BoxSetEntry? {
            val query = """SELECT * FROM BoxSet boxSet, Asset asset
                |WHERE contentfulId = ?
                |AND boxSet.imageId = asset.assetId""".trimMargin()

            val entry = getKoin().get<NYDatabase>().use {
                val cursor = rawQuery(
                    query,
                    arrayOf(id)
                )

                // parseOpt gives null when no row matches. The cursor is closed after parsing.
                cursor.parseOpt(Parser()).also { cursor.close() }
            }
            return entry
        }

        class Parser : RowParser<BoxSetEntry> {
            /**
             * SELECT * lists BoxSet's columns before Asset's, so both parsers read the same array.
             * BoxSet is parsed first, and only then is its parser's finalRow passed to Asset's
             * parser.
             */
            override fun parseRow(columns: Array<Any?>): BoxSetEntry {
                val boxSetParser = BoxSet.rowParser()
                val boxSet = boxSetParser.parseRow(columns)

                val assetParser = Asset.rowParser(boxSetParser.finalRow)
                val asset = assetParser.parseRow(columns)

                return BoxSetEntry(boxSet, asset)
            }
        }
    }
}
