/*
 * Shared UI constants: one minute as 60,000 milliseconds, and a rule height of 1.
 */
package com.evviren.nyarchives.ui.main

const val OneMinuteMilliseconds = 60 * 1_000L

const val ContrarianHorizontalRuleHeight = 1
