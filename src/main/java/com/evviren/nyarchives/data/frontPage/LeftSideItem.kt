/*
 * Builds the left-side menu by joining the stored icons with their assets and returning them in
 * ascending sortOrder.
 */
package com.evviren.nyarchives.data.frontPage

import android.database.sqlite.SQLiteDatabase

import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.database.NYDatabase

import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.parseList
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class LeftSideItem(val icon: LeftSideIcon, val asset: Asset) {
    companion object : KoinComponent {
        fun fetch(sqliteDatabase: SQLiteDatabase): List<LeftSideItem> {
            val database: NYDatabase = get()
            var items = emptyList<LeftSideItem>()
            // This is an inner join, so icons whose iconID has no matching assetId are left out of
            // the list.
            val cursor = sqliteDatabase.rawQuery("""
                        SELECT * FROM LeftSideIcon icon, Asset asset
                        WHERE icon.iconID = asset.assetId
                        ORDER BY icon.sortOrder ASC
                        """, null)
            // For each row, a fresh LeftSideIcon parser reads the first four columns and the Asset
            // parser continues from its finalRow. This relies on SELECT * listing the icon columns
            // before the asset columns, following the order of the FROM clause.
            items = cursor.parseList(object : RowParser<LeftSideItem> {
                        override fun parseRow(columns: Array<Any?>): LeftSideItem {
                            val icon = LeftSideIcon.rowParser()
                            val leftMenuIcon = icon.parseRow(columns)
                            val asset = Asset.rowParser(icon.finalRow).parseRow(columns)
                            return LeftSideItem(leftMenuIcon, asset)
                        }
                    })
            cursor.close()

            return items
        }

    }
}
