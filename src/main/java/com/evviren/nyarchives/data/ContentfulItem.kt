/*
 * Marks a stored NYData item with its table name and contentfulId.
 */
package com.evviren.nyarchives.data

interface ContentfulItem: NYData {

    val tableName: String
    var contentfulId: String
}
