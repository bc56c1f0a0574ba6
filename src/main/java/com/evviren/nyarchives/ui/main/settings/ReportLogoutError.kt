/*
 * Reports a logout failure to Analytics, using the exception message or, when that is null, its
 * string form.
 */
package com.evviren.nyarchives.ui.main.settings

import com.evviren.nyarchives.analytics.Analytics

internal object ReportLogoutError :
    (Exception) -> Unit {
    override fun invoke(p1: Exception) {
        Analytics.reportError("logout", p1.message ?: p1.toString())
    }
}
