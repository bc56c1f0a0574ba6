/*
 * Calendar helpers on java.util.Date that do all field arithmetic in UTC, so results do not depend
 * on the device's time zone. Each helper builds a new Calendar from the receiver, then reads or
 * changes fields and returns a value or a new Date. The receiver itself is never mutated. The
 * string helpers format with the default locale, and only localString leaves the formatter in the
 * device zone.
 */
package com.evviren.nyarchives.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar.getInstance
import java.util.Locale
import java.util.TimeZone
import java.util.TimeZone.getTimeZone

/**
 * Both dates are cut to UTC midnight first, so calendar days are counted. For example, 23:00 on
 * one day to 01:00 on the next gives 1, and an earlier otherDate gives a negative count.
 */
fun Date.daysBetween(otherDate: Date): Int {
    val calendar = getInstance(getTimeZone("UTC"))
    val calendarOther = getInstance(getTimeZone("UTC"))
    calendarOther.time = otherDate.midnight()
    calendar.time = midnight()
    // UTC has no daylight-saving shifts, so the difference between two midnights is an exact
    // multiple of 86,400,000 ms and the division leaves no remainder.
    val millisToDays = (1000 * 60 * 60 * 24).toLong()
    val returnValue = ((calendarOther.timeInMillis - calendar.timeInMillis) / millisToDays)
    return returnValue.toInt()
}

/**
 * Hours, minutes, seconds and milliseconds are cleared in UTC, not local time.
 */
fun Date.midnight(): Date {
    val calendar = getInstance(TimeZone.getTimeZone("UTC"))
    calendar.time = this
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.time
}

/**
 * Calendar.add rolls over month and year, e.g. adding 1 to the last day of January gives the first
 * of February.
 */
fun Date.addDays(days: Int): Date {
    val calendar = getInstance(getTimeZone("UTC"))
    calendar.time = this
    calendar.add(Calendar.DATE, days)
    return calendar.time
}

fun Date.year(): Int {
    val calendar = getInstance(getTimeZone("UTC"))
    calendar.time = this
    return calendar.get(Calendar.YEAR)
}

fun Date.addYears(years: Int): Date {
    val calendar = getInstance(getTimeZone("UTC"))
    calendar.time = this
    calendar.add(Calendar.YEAR, years)
    return calendar.time
}
/**
 * Only the year fields are compared, so the last day of one year to the first day of the next
 * counts as 1.
 */
fun Date.numberYearsBetween(otherDate: Date): Int {
    val calendar = getInstance(getTimeZone("UTC"))
    val calendarOther = getInstance(getTimeZone("UTC"))
    calendarOther.time = otherDate
    calendar.time = this
    return calendarOther.get(Calendar.YEAR) - calendar.get(Calendar.YEAR)
}

fun Date.nextDay(): Date {
    return addDays(1)
}

fun Date.numberOfDaysInMonth(): Int {
    val calendar = getInstance(getTimeZone("UTC"))
    calendar.time = this
    return calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
}

/**
 * Calendar months are zero-based, so January returns 0.
 */
fun Date.month(): Int {
    val calendar = getInstance(getTimeZone("UTC"))
    calendar.time = this
    return calendar.get(Calendar.MONTH)
}

/**
 * Only the day changes; the time of day is kept.
 */
fun Date.firstOfMonth(): Date {
    val calendar = getInstance(getTimeZone("UTC"))
    calendar.time = this
    calendar.set(Calendar.DAY_OF_MONTH, 1)
    return calendar.time
}

/**
 * The day count comes from the receiver's own month, e.g. any date in a leap-year February gives
 * the 29th.
 */
fun Date.endOfMonth(): Date {
    val calendar = getInstance(getTimeZone("UTC"))
    calendar.time = this
    calendar.set(Calendar.DAY_OF_MONTH, numberOfDaysInMonth())
    return calendar.time
}

/**
 * Calendar.add clamps the day, so the 31st of January becomes the last day of February rather than
 * spilling into March.
 */
fun Date.nextMonth(): Date {
    val calendar = getInstance(getTimeZone("UTC"))
    calendar.time = this
    calendar.add(Calendar.MONTH, 1)
    return calendar.time
}

fun Date.beginningOfYear(): Date {
    val calendar = getInstance(getTimeZone("UTC"))
    calendar.time = this
    calendar.set(Calendar.MONTH, 0)
    calendar.set(Calendar.DAY_OF_MONTH, 1)
    return calendar.time
}

/**
 * Month 11 is December; the receiver's time of day is kept.
 */
fun Date.endOfYear(): Date {
    val calendar = getInstance(getTimeZone("UTC"))
    calendar.time = this
    calendar.set(Calendar.MONTH, 11)
    calendar.set(Calendar.DAY_OF_MONTH, 31)
    return calendar.time
}

/**
 * Calendar is lenient by default, so a day past the month's end rolls forward, e.g. day 32 of
 * January gives the first of February.
 */
fun Date.createAtDayOfMonth(day: Int): Date {
    val calendar = getInstance(getTimeZone("UTC"))
    calendar.time = this
    calendar.set(Calendar.DAY_OF_MONTH, day)
    return calendar.time
}

fun Date.shortString(): String {
    return string("MM/dd/yyyy")
}
fun Date.mediumString(): String {
    return string("MMM d, yyyy")
}
fun Date.articleShortString(): String {
    return string("MM/dd/yy")
}

/**
 * Formats in UTC, so the printed day matches the UTC arithmetic of the other helpers.
 */
fun Date.string(pattern: String): String {
    val format = SimpleDateFormat(pattern, Locale.getDefault())
    format.timeZone = getTimeZone("UTC")
    return format.format(this)
}

/**
 * The formatter keeps its default time zone, so the same instant can print a different day than
 * string does with the same pattern.
 */
fun Date.localString(pattern: String): String {
    val format = SimpleDateFormat(pattern, Locale.getDefault())
    return format.format(this)
}
