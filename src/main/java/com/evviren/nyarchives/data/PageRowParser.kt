/*
 * Reads a Page from three consecutive positional columns, advancing an index that finalRow exposes
 * so callers know where the next columns begin. When reset is enabled, the index returns to its
 * starting value after each row.
 */
package com.evviren.nyarchives.data

class PageRowParser(
    private val capturedResetAfterParse: Boolean,
    private val capturedStartIndex: Int,
    val startIndex: Int,
    val resetAfterParse: Boolean
) : NYRowParser<Page> {

    private var finalIndex = capturedStartIndex

    override val finalRow: Int
        get() = finalIndex

    override fun parseRow(columns: Array<Any?>): Page {
        val contentfulId = columns[finalIndex++] as String
        val pageId = columns[finalIndex++] as String
        val content = columns[finalIndex++] as String

        val page = Page(contentfulId, pageId, content)
        if (capturedResetAfterParse) {
            finalIndex = capturedStartIndex
        }
        return page
    }
}
