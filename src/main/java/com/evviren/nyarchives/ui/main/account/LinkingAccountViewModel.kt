/*
 * ViewModel holding the linking dialog's error message and prompt type, both null until set.
 */
package com.evviren.nyarchives.ui.main.account

import androidx.lifecycle.ViewModel
import com.evviren.nyarchives.ui.main.account.LinkingAccountDialogFragment.LinkingPromptType

class LinkingAccountViewModel: ViewModel() {

    var errorMessage: String? = null

    var linkingPromptType: LinkingPromptType? = null
}
