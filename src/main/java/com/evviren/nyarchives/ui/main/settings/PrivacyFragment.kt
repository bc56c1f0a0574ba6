/*
 * PDF viewer fragment for the privacy policy, with a clear toolbar titled by the privacy policy
 * string on each access.
 */
package com.evviren.nyarchives.ui.main.settings

import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.NYStyledToolbar
import com.evviren.nyarchives.ui.ToolbarStyle
import com.evviren.nyarchives.ui.view.PdfViewerFragment

class PrivacyFragment : PdfViewerFragment(), NYStyledToolbar {
    override val toolbarStyle: ToolbarStyle get() {
        return ToolbarStyle.clearToolbarWithTitle(R.string.privacy_policy)
    }
}
