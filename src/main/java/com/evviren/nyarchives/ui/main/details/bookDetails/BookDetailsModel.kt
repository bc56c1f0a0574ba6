package com.evviren.nyarchives.ui.main.details.bookDetails

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.data.DataNotFoundError
import com.evviren.nyarchives.data.book.BookEntry
import com.evviren.nyarchives.ui.main.details.ItemDetailsModel
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then
import nl.komponents.kovenant.ui.successUi

class BookDetailsModel : ViewModel(), ItemDetailsModel {
  var bookDetails: MutableLiveData<BookEntry> = MutableLiveData()

  fun config(id: String): Promise<BookEntry, Exception> {
    // The lookup runs off the main thread, and a null result becomes DataNotFoundError, which
    // fails the returned promise. The value is set on the UI thread, which MutableLiveData.setValue
    // requires.
    return task {
      BookEntry.item(id)
    }.then{
      it ?: throw DataNotFoundError()
    }.successUi{
      bookDetails.value = it
    }
  }

  /**
   * These read from the current entry and stay null until a load succeeds.
   */
  val title: String?
    get() = bookDetails.value?.book?.title
  val author: String?
    get() = bookDetails.value?.book?.author
  val displayDate: String?
    get() = bookDetails.value?.book?.displayDate
  val description: String?
    get() = bookDetails.value?.book?.description
  val buyLink: String?
    get() = bookDetails.value?.book?.buyLink

  override val asset: Asset?
    get() = bookDetails.value?.asset
}
