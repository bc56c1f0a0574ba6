/*
 * Reads albumId and then artistId from consecutive positional columns starting at outerStartIndex.
 */
package com.evviren.nyarchives.data

class AlbumArtistReferenceRowRefParser(private val outerResetAfterParse: Boolean,
                                       private val outerStartIndex: Int,
                                       val startIndex: Int,
                                       val resetAfterParse: Boolean) : NYRowParser<AlbumArtistReference> {
    
    /**
     * Gives the index just past the last column read, so a caller can go on parsing later columns.
     * For example, starting at 2 without reset leaves 4, while with outerResetAfterParse it
     * returns to 2.
     */
    override val finalRow: Int
        get() = finalIndex

    private var finalIndex: Int = outerStartIndex

    override fun parseRow(columns: Array<Any?>): AlbumArtistReference {
        val albumId = columns[finalIndex++] as String
        val artistId = columns[finalIndex++] as String

        val ref = AlbumArtistReference(albumId, artistId)
        if (outerResetAfterParse) {
            finalIndex = outerStartIndex
        }

        return ref
    }
}
