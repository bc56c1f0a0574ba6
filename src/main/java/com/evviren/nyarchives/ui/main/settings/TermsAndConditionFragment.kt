/*
 * PDF viewer fragment for the terms and conditions, with a clear toolbar titled by the terms
 * string built on each access.
 */
package com.evviren.nyarchives.ui.main.settings

import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.NYStyledToolbar
import com.evviren.nyarchives.ui.ToolbarStyle
import com.evviren.nyarchives.ui.view.PdfViewerFragment

class TermsAndConditionFragment : PdfViewerFragment(), NYStyledToolbar {
    override val toolbarStyle: ToolbarStyle get() {
        return ToolbarStyle.clearToolbarWithTitle(R.string.terms_conditions)
    }
}
