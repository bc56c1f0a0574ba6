/*
 * Reads left side items and post-its from the database in one use block and merges them into a
 * single list published through items. Each post-it is also recorded in postItMap by its item
 * order, and itemForIndex reads positions of the list once loadItems has run.
 */
package com.evviren.nyarchives.ui.main.frontPage

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evviren.nyarchives.data.frontPage.LeftSideItem
import com.evviren.nyarchives.data.frontPage.PostIt
import com.evviren.nyarchives.database.NYDatabase

class HomePageModel(val database: NYDatabase) : ViewModel() {
    val items = MutableLiveData<List<Any>>()
    /**
     * A later post-it with the same itemOrder replaces an earlier one here.
     */
    var postItMap = mutableMapOf<Long, PostIt>()

    fun loadItems() {
        val leftItems = arrayListOf<LeftSideItem>()
        val postItItems = arrayListOf<PostIt>()
        database.use {
            leftItems.addAll(LeftSideItem.fetch(this))
            postItItems.addAll(PostIt.fetch(this))
        }
        val finalList = arrayListOf<Any>()
        // With 2 post-its and 3 left items the list becomes P0, L0, P1, L1, L2; the range includes
        // totalCount, so its last pass adds nothing.
        val totalCount = maxOf(leftItems.size, postItItems.size)
        // Interleaves the post-its and the left side items, a post-it first at each position.
        (0..(totalCount)).forEach{ i ->
            if (i < postItItems.size) {
                val postIt = postItItems[i]
                finalList.add(postIt)
                postItMap[postIt.itemOrder] = postIt
            }
            if (i < leftItems.size) {
                finalList.add(leftItems[i])
            }
        }
        items.value = finalList
    }

    fun itemForIndex(index: Int): Any? {
        // Returns null before the first load; an index outside the list throws.
        return items.value?.get(index)
    }
}
