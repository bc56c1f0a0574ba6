/*
 * Shows a yes/no dialog that cannot be dismissed without an answer, and sends the answer through
 * Contentful. On success it clears the preference that asks for the dialog and dismisses it. On
 * failure, NewsLetterAlertSubmitErrorHandler gets this fragment.
 */
package com.evviren.nyarchives.ui.main.newsLetterAlert

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.evviren.nyarchives.AppPreferences
import com.evviren.nyarchives.R
import com.evviren.nyarchives.contentful.Contentful

import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * Asks once whether the user wants the newsletter and sends the answer; it asks again on a later
 * start while the answer has not reached the server.
 */
class NewsLetterAlertFragment : DialogFragment(), KoinComponent {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back presses and taps outside cannot close it, so the only way out is an answer.
        isCancelable = false
        return inflater.inflate(R.layout.newsletter_alert_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.newsletter_yes_button).setOnClickListener { send(true) }
        view.findViewById<View>(R.id.newsletter_no_button).setOnClickListener { send(false) }
    }

    private fun send(subscribe: Boolean) {
        // Each tap sends a new request. The preference is cleared only after the server accepts
        // the answer.
        Contentful().subscribeToNewsletter(subscribe) successUi {
            get<AppPreferences>().needsToShowNewsletter = false
            dismiss()
        } failUi NewsLetterAlertSubmitErrorHandler(this)
    }
}
