package com.evviren.nyarchives.extensions

import java.util.Date

// The two-argument forms of the date extensions, as the timeline calls them.

fun daysBetween(date: Date, otherDate: Date): Int = date.daysBetween(otherDate)

fun numberYearsBetween(date: Date, otherDate: Date): Int = date.numberYearsBetween(otherDate)

fun firstOfMonth(date: Date): Date = date.firstOfMonth()

fun endOfMonth(date: Date): Date = date.endOfMonth()
