/*
 * Content page fragment whose toolbar is clear and titled with the about and credits string,
 * rebuilt on each getter access.
 */
package com.evviren.nyarchives.ui.main.settings

import com.evviren.nyarchives.R
import com.evviren.nyarchives.ui.NYStyledToolbar
import com.evviren.nyarchives.ui.ToolbarStyle
import com.evviren.nyarchives.ui.view.contentfulPage.ContentfulPageFragment

class AboutFragment : ContentfulPageFragment(), NYStyledToolbar {
    override val toolbarStyle: ToolbarStyle get() {
        return ToolbarStyle.clearToolbarWithTitle(R.string.about_credits)
    }
}
