/*
 * Shows one account-linking prompt, chosen by the type passed through withPrompt, and runs the
 * matching step on Auth0AccountLinking when the user confirms. The type and any error text live in
 * a ViewModel, so both survive a recreation and the error shows again on the new view. Back and
 * outside taps cannot cancel the dialog. On dismissal it clears the linking in-progress flag and
 * restores the orientation that onCreate forced to portrait.
 */
package com.evviren.nyarchives.ui.main.account

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import com.evviren.nyarchives.R
import com.evviren.nyarchives.loginManager.Auth0AccountLinking

import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * The prompts of account linking: create a password for the email account, link a duplicate
 * account, a duplicate subscription (contact us), or sign in with the email instead.
 */
class LinkingAccountDialogFragment : DialogFragment(), KoinComponent {

    /**
     * Each type carries the string shown as its message, formatted with the current email as its
     * argument.
     */
    enum class LinkingPromptType(val message: Int) {
        CREATE_PASSWORD(R.string.linking_create_password),
        DUPLICATE_ACCOUNT(R.string.linking_duplicate_account),
        DUPLICATE_SUBSCRIPTION(R.string.linking_duplicate_subscription),
        LOGIN_WITH_EMAIL(R.string.linking_login_with_email)
    }

    companion object {
        fun withPrompt(type: LinkingPromptType) = LinkingAccountDialogFragment().apply {
            // Stored by name and read back with valueOf, so the arguments hold a plain string.
            arguments = Bundle().apply { putString("linkingPromptType", type.name) }
        }
    }

    private val accountLinking: Auth0AccountLinking = get()
    private lateinit var viewModel: LinkingAccountViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
        viewModel = ViewModelProvider(this).get(LinkingAccountViewModel::class.java)
        // Filled only the first time, so a recreated dialog keeps the ViewModel's value.
        if (viewModel.linkingPromptType == null) {
            // valueOf fails on a name that is no constant; withPrompt always writes a constant's
            // name.
            viewModel.linkingPromptType = LinkingPromptType.valueOf(requireArguments().getString("linkingPromptType")!!)
        }
        Auth0AccountLinking.forceOrientationToPortrait()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.linking_account_dialog, container, false)
    }

    /** The window takes the screen's width, so that the texts and fields show whole. */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val type = viewModel.linkingPromptType!!
        view.findViewById<TextView>(R.id.linking_message).text =
            getString(type.message, accountLinking.currentEmail ?: "")
        // The password fields show only for CREATE_PASSWORD.
        val fields = if (type == LinkingPromptType.CREATE_PASSWORD) View.VISIBLE else View.GONE
        view.findViewById<EditText>(R.id.password_input).visibility = fields
        view.findViewById<EditText>(R.id.confirm_password_input).visibility = fields
        view.findViewById<EditText>(R.id.password_input).addTextChangedListener(LinkingAccountTextWatcher(this))
        view.findViewById<EditText>(R.id.confirm_password_input).addTextChangedListener(LinkingAccountTextWatcher(this))
        // LOGIN_WITH_EMAIL has only the confirm button, which just dismisses.
        view.findViewById<View>(R.id.linking_cancel_button).visibility =
            if (type == LinkingPromptType.LOGIN_WITH_EMAIL) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.linking_cancel_button).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.linking_confirm_button).setOnClickListener { confirm(type) }
        // Restores an error shown before a recreation; a null message hides the error view.
        showError(viewModel.errorMessage)
    }

    private fun confirm(type: LinkingPromptType) {
        when (type) {
            LinkingPromptType.CREATE_PASSWORD -> {
                val password = requireView().findViewById<EditText>(R.id.password_input).text.toString()
                val confirmation = requireView().findViewById<EditText>(R.id.confirm_password_input).text.toString()
                // Example: "abc" against "abd", or two empty fields, shows the mismatch error and
                // sends nothing.
                if (password.isEmpty() || password != confirmation) {
                    showError(getString(R.string.linking_passwords_differ))
                    return
                }
                // The dialog closes only on success. A failure keeps it open with the error's
                // message, or with the generic text when the message is null.
                accountLinking.createNormalAccountWithEmail(requireContext(), accountLinking.currentEmail ?: "", password)
                    .successUi { dismiss() }
                    .failUi { showError(it.message ?: getString(R.string.linking_error_message)) }
            }
            LinkingPromptType.DUPLICATE_ACCOUNT -> accountLinking.doAccountLinking()
                .successUi { dismiss() }
                .failUi { showError(it.message ?: getString(R.string.linking_error_message)) }
            LinkingPromptType.DUPLICATE_SUBSCRIPTION -> {
                // The dialog is dismissed first, then the contact form is requested.
                dismiss()
                accountLinking.showContactForm()
            }
            LinkingPromptType.LOGIN_WITH_EMAIL -> dismiss()
        }
    }

    private fun showError(message: String?) {
        // Saved before the view lookup, so an error that arrives while there is no view still
        // shows on the next view.
        viewModel.errorMessage = message
        val errorView = view?.findViewById<TextView>(R.id.confirm_error_message) ?: return
        errorView.text = message
        errorView.visibility = if (message == null) View.GONE else View.VISIBLE
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Every way of closing clears the flag, a success included.
        accountLinking.processInProgress = false
        Auth0AccountLinking.reestablishOrientationToFullUser()
    }
}
