/*
 * Builds and mails the contact form. onCreate fills the view model's subject lists once, and
 * onViewCreated binds the spinner and text fields. Every text edit re-runs updateSendButton.
 * send() reads the fields, derives the recipient from the subject and the subscription state, and
 * disables the button while ContentfulRunner runs MailAPI. Success is handed to
 * SendMailSuccessAction. Failure restores the button through updateSendButton and shows the error
 * in an alert.
 */
package com.evviren.nyarchives.ui.main.contact

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner

import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.lifecycle.ViewModelProviders

import com.evviren.nyarchives.R
import com.evviren.nyarchives.contentful.ContentfulRunner
import com.evviren.nyarchives.contentful.MailAPI
import com.evviren.nyarchives.data.Mail
import com.evviren.nyarchives.data.subscription.Subscription

import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * The contact form: name, email, a subject (some for subscribers only) and a message, mailed
 * through the content API. Send is enabled once every field is filled and a subject is chosen.
 */
class ContactForm : DialogFragment(), KoinComponent {

    /**
     * Resolved from Koin when the fragment is constructed, not when a mail is sent.
     */
    val subscription: Subscription = get()
    lateinit var viewModel: ContactFormViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this, AndroidViewModelFactory.getInstance(requireActivity().application))
            .get(ContactFormViewModel::class.java)
        // The view model survives recreation, so the lists are built only while still empty.
        // arrayListStrings holds the same labels in the same order, so index i names the same
        // subject in both lists.
        if (viewModel.arrayList.value == null) {
            // Position 0 asks for a subject; the labels are those that Mail.MailTo knows.
            val subjects = arrayListOf(
                SubjectItem(getString(R.string.contact_subject), false),
                SubjectItem("Question for The Archivist", false),
                SubjectItem("Patron Only", true),
                SubjectItem("Question About Data Usage", false),
                SubjectItem("Billing Issue", false)
            )
            viewModel.arrayList.value = subjects
            viewModel.arrayListStrings.value = ArrayList(subjects.map { it.text })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.contact_form, container, false)

    /** The window takes the screen's width, so that the texts and fields show whole. */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Spinner>(R.id.contact_subject).apply {
            // The !! relies on onCreate having filled both lists before the view is created.
            adapter = SubjectsAdapter(context, android.R.layout.simple_spinner_item,
                viewModel.arrayListStrings.value!!, viewModel.arrayList.value!!)
            onItemSelectedListener = ContactFormItemSelectedListener(this@ContactForm)
        }
        // Each text edit re-checks all four conditions, not just the edited field.
        for (id in listOf(R.id.contact_name, R.id.contact_email, R.id.contact_message)) {
            view.findViewById<EditText>(id).doAfterTextChanged { updateSendButton() }
        }
        view.findViewById<View>(R.id.contact_send).setOnClickListener { send() }
    }

    /**
     * The button is enabled only when a subject past the prompt at position 0 is chosen and name,
     * email and message each have a non-whitespace character. A message of only spaces keeps it
     * off. The method returns early once the view is gone, because the failure callback can arrive
     * after onDestroyView.
     */
    fun updateSendButton() {
        val view = view ?: return
        view.findViewById<View>(R.id.contact_send).isEnabled =
            view.findViewById<Spinner>(R.id.contact_subject).selectedItemPosition > 0 &&
                listOf(R.id.contact_name, R.id.contact_email, R.id.contact_message)
                    .all { view.findViewById<EditText>(it).text.isNotBlank() }
    }

    private fun field(id: Int) = requireView().findViewById<EditText>(id).text.toString()

    private fun send() {
        // The spinner's position indexes arrayList directly, because both lists share indexes. An
        // enabled button means the position is above 0.
        val subject = viewModel.arrayList.value!![requireView().findViewById<Spinner>(R.id.contact_subject).selectedItemPosition].text
        // The recipient is derived from the subject label together with whether the user is
        // subscribed.
        val mail = Mail(field(R.id.contact_name), field(R.id.contact_email), subject, field(R.id.contact_message),
            Mail.MailTo.fromString(subject, subscription.isSubscribed()))
        // Disabled before the request starts, so further taps can't send the same mail again while
        // it runs.
        requireView().findViewById<View>(R.id.contact_send).isEnabled = false
        ContentfulRunner().run(MailAPI(mail)) successUi {
            SendMailSuccessAction(this)(Unit)
        } failUi {
            // The fields still hold the user's text, so re-checking them re-enables the button for
            // another try.
            updateSendButton()
            // Falls back to the throwable's toString when it carries no message.
            AlertDialog.Builder(context).setTitle(R.string.error).setMessage(it.message ?: it.toString())
                .setPositiveButton(R.string.ok, DismissDialogClickListener).show()
        }
    }
}
