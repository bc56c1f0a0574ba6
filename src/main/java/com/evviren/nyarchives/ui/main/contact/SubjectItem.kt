/*
 * A subject entry: its label, a subscriber-only flag, and whether it is drawn disabled.
 */
package com.evviren.nyarchives.ui.main.contact

data class SubjectItem(val text: String, var disableForNonSubcribers: Boolean,
                       var applyDisabled: Boolean = false)
