/*
 * Loads a page's style from a JSON raw resource and builds per-column styles on top of a shared
 * article text style. forPage finds the raw resource named after the page, parses it with Klaxon
 * and requires a top-level object. The constructor reads the byline and date flags and takes the
 * "articleText" object as the base style. It then maps every other object key to a Column through
 * its capitalized name.
 */
package com.evviren.nyarchives.data.contrarian.style

import android.content.Context
import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonException
import com.beust.klaxon.Parser
import java.util.LinkedHashMap

class NewsStyle(json: JsonObject, context: Context) {

    enum class Column(val column: String) {
        Left("left"),
        Center("center"),
        Right("right"),
        Fourth("fourth"),
        Fifth("fifth"),
        Sixth("sixth"),
        ;

        companion object {
            /**
             * Returns null for any name that matches no column.
             */
            fun forColumnName(name: String) : Column? = values().firstOrNull { name == it.column }
        }
    }

    enum class Component(val component: String) {
        ArticleText("articleText"),
        Headline("headline"),
        Subtitle("subtitle"),
        Callout("callout"),
        Title("title"),
    }

    companion object {

        fun forPage(page: String, context: Context) : NewsStyle {
            // getIdentifier returns 0 for an unknown name, and openRawResource then throws
            // Resources.NotFoundException.
            val resourceID = context.resources.getIdentifier(page, "raw", context.packageName)
            val inputStream = context.resources.openRawResource(resourceID)
            val parser = Parser()
            val content = parser.parse(inputStream)
            // Any top-level value other than an object, such as an array, ends in a
            // KlaxonException.
            return when (content) {
                is JsonObject -> return NewsStyle(content, context)
                else -> throw KlaxonException("Unable to parse Style")
            }
        }

    }

    /**
     * These defaults apply only when the key is absent; a present key that holds no boolean
     * becomes true.
     */
    var showDate = true
    var showByline = false

    var styleMap: Map<Column, ColumnStyle> = LinkedHashMap()

    init {
        val globalStyle = ComponentStyle.fromJSON(json.obj(Component.ArticleText.component), context)
        val map: MutableMap<Column, ColumnStyle> = mutableMapOf()
        json.keys.forEach { key ->
            when (key) {
                "showByline" -> showByline = json.boolean(key) ?: true
                "showDate" -> showDate = json.boolean(key) ?: true
                else -> {
                    // Keys whose value is not an object are skipped.
                    val columnJson = json.obj(key) ?: return@forEach
                    if (key != "articleText") {
                        val updatedStyle = ColumnStyle.fromJSON(columnJson, globalStyle, context)
                        // "left" becomes Left; a key that names no Column makes valueOf throw
                        // IllegalArgumentException.
                        val cKey = Column.valueOf(key.capitalize())
                        map[cKey] = updatedStyle
                    }
                }
            }
        }

        // The map is built with mutableMapOf, so styleMap keeps the JSON key order.
        styleMap = map
    }
}
