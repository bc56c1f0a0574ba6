/*
 * Loads news articles together with their optional image assets from the local database, newest
 * first. Both fetch methods get the database from Koin and run a raw query that LEFT OUTER JOINs
 * News with Asset. Each query's cursor goes to Parser, which splits every joined row into an
 * article part and, when one is present, an asset part.
 */
package com.evviren.nyarchives.data

import com.evviren.nyarchives.database.NYDatabase
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.parseList
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * A class that holds an article together with its optional image asset.
 */
data class NewsItem(val article: NewsArticle, val asset: Asset?) {

    companion object : KoinComponent {

        /**
         * Returns every article. Because of the left join, an article whose articleImageId matches
         * no Asset row still appears, with its asset columns null.
         */
        fun fetch(): List<NewsItem> {
            val database: NYDatabase = get()
            val query = """
                        SELECT * FROM News article
                        LEFT OUTER JOIN Asset on assetId = article.articleImageId
                        ORDER BY article.date DESC
                        """
            var found: List<NewsItem> = emptyList()
            database.use {
                val cursor = rawQuery(query, null)
                found = cursor.parseList(Parser())
                cursor.close()
            }
            return found
        }

        // We have to give a slightly more specific query here.
        fun fetch(column: NewsArticle.ArticleColumn): List<NewsItem> {
            val database: NYDatabase = get()
            val query = """
                        SELECT * FROM News article
                        LEFT OUTER JOIN Asset on assetId = article.articleImageId
                        WHERE column = ?
                        ORDER BY article.date DESC
                        """
            var found: List<NewsItem> = emptyList()
            database.use {
                // Binds the enum's column string to the single ? placeholder, so only rows whose
                // column field equals it come back.
                val cursor = rawQuery(query, arrayOf(column.column))
                found = cursor.parseList(Parser())
                cursor.close()
            }
            return found
        }

        class Parser : RowParser<NewsItem> {
            override fun parseRow(columns: Array<Any?>): NewsItem {
                val articleParserHelper = NewsArticle.rowParser()

                val article = articleParserHelper.parseRow(columns)
                // The article parser's finalRow is used as the index where the asset columns
                // start. A null value there is taken to mean the join found no asset.
                val asset = if (columns[articleParserHelper.finalRow] != null) {
                    Asset.rowParser(articleParserHelper.finalRow).parseRow(columns)
                } else {
                    null
                }

                return NewsItem(article, asset)
            }
        }
    }
}
