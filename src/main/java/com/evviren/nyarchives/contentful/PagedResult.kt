/*
 * Pairs a paging skip offset with a total item count.
 */
package com.evviren.nyarchives.contentful

data class PagedResult(val skip: Int, val total: Int) {}
