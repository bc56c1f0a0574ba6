/*
 * A view model loads one film entry in a background task, builds a styled credits text from it,
 * and exposes the entry's fields and view flags for the details screen. configure must be called
 * first. Its first success callback stores the formatted credits, and the next one publishes the
 * entry through filmDetails. formatCredits splits the raw credits at each '='; each section
 * becomes a bold label line, followed by body text in its own font, size and color.
 */
package com.evviren.nyarchives.ui.main.details.filmDetails

import android.app.Application
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.data.DataNotFoundError
import com.evviren.nyarchives.data.film.FilmEntry
import com.evviren.nyarchives.extensions.append
import com.evviren.nyarchives.textParser.span.CustomTypefaceSpan
import com.evviren.nyarchives.ui.main.details.ItemDetailsModel
import com.evviren.nyarchives.utils.DisplayUtils

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.successUi

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * Holds one film entry loaded by configure. Every property below reads filmDetails.value, so each
 * is null or false until loading succeeds.
 */
class FilmDetailsModel(application: Application) : AndroidViewModel(application), ItemDetailsModel, KoinComponent {

    // view model private state
    var credits: CharSequence? = null
        /**
         * Written only in configure's success callback. It stays null before loading and when the
         * entry has no credits.
         */
        private set

    // observable live data
    var filmDetails: MutableLiveData<FilmEntry> = MutableLiveData()
    /**
     * Null until configure has published an entry.
     */
    override val asset: Asset? get() = filmDetails.value?.asset

    // data convenience properties
    val title: String? get() = filmDetails.value?.film?.title
    val directedBy: String? get() = filmDetails.value?.film?.directedBy
    val producedBy: String? get() = filmDetails.value?.film?.producedBy
    val cinematography: String? get() = filmDetails.value?.film?.cinematography
    val releaseDate: String? get() = filmDetails.value?.film?.releaseString
    val info: String? get() = filmDetails.value?.film?.info

    // view conditions
    val hasInfo: Boolean get() = !filmDetails.value?.film?.info.isNullOrEmpty()
    /**
     * Checks the raw credits string, not the formatted credits. Text that only precedes the first
     * '=' still counts here, even though it formats to nothing.
     */
    val hasCredits get() = !filmDetails.value?.film?.credits.isNullOrEmpty()

    /**
     * Both callbacks run on the UI thread. The credits callback is registered before the one that
     * sets filmDetails, so credits is stored before observers are notified.
     */
    fun configure(filmId: String): Promise<FilmEntry, Exception> {
        // The lookup runs as a background task. A missing entry becomes DataNotFoundError, which
        // fails the returned promise for the caller to show.
        return task { FilmEntry.item(filmId) ?: throw DataNotFoundError() }
            .successUi { credits = formatCredits(it.film.credits) }
            .successUi { filmDetails.value = it }

    }

    private fun formatCredits(source: String?) : CharSequence? {
        // A null source leaves credits null, so the credits tab gets no text.
        if (source == null) return null

        // Resolved from Koin through get().
        val displayUtils: DisplayUtils = get()
        // everything before the first '=' is dropped; each '=' starts a new section
        val tabs: List<String> = source.dropWhile { it != '=' }.split('=')
        return  SpannableStringBuilder().apply {
            // Example: "x=Cast\nAnna Lee=Crew" becomes "=Cast\nAnna Lee=Crew", which splits into
            // "", "Cast\nAnna Lee" and "Crew".
            tabs.forEach {

                val tab = it.trim()
                // New span instances and fonts are created for every section.
                val itemSpans = listOf(
                    CustomTypefaceSpan(ResourcesCompat.getFont(getApplication(), R.font.bohemiantypewritter_regular)!!),
                    AbsoluteSizeSpan(displayUtils.convertDpToPixels(15.0f), false),
                    ForegroundColorSpan(getApplication<Application>().resources.getColor(R.color.film_details))
                )

                val labelSpans = listOf(
                    CustomTypefaceSpan(ResourcesCompat.getFont(getApplication(), R.font.roboto_condensed)!!),
                    StyleSpan(Typeface.BOLD),
                    AbsoluteSizeSpan(displayUtils.convertDpToPixels(16.0f), false),
                    ForegroundColorSpan(getApplication<Application>().resources.getColor(R.color.film_details_faded))
                )

                // Sections of at most one character after trimming are skipped. This drops the
                // empty piece that split yields before the first '='.
                if (tab.length > 1) {
                    val firstBreak = tab.indexOf('\n')
                    if (firstBreak > -1) {
                        // "Cast\nAnna Lee" gives the label "Cast\n" and the body "Anna Lee\n\n".
                        // The blank line separates sections, while a label-only section such as
                        // "Crew" ends with a single newline.
                        append(tab.substring(0, firstBreak).trim() + "\n", labelSpans)
                        append(tab.substring(firstBreak+1).trim() + "\n\n", itemSpans)
                    } else {
                        append(tab.trim() + "\n", labelSpans)
                    }
                }
            }
        }
    }
}
