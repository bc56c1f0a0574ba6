/*
 * Converts dates between text and Date for Klaxon JSON parsing and for storage. fromJson takes the
 * string from a Klaxon JsonValue and passes it to toDate, which tries several SimpleDateFormat
 * patterns in turn and returns the match, or null. toString writes one fixed UTC pattern that
 * toDate tries first, so a stored value parses back to the same instant.
 */
package com.evviren.nyarchives.data

import com.beust.klaxon.JsonValue
import com.beust.klaxon.KlaxonException

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateConverter {

    /**
     * A value with no string and text that no pattern accepts both raise KlaxonException, so a bad
     * date fails the surrounding parse.
     */
    fun fromJson(jv: JsonValue): Date {
        if (jv.string != null) {
            return toDate(jv.string!!)
                ?: throw KlaxonException("Couldn't parse date: ${jv.string}")
        } else {
            throw KlaxonException("Couldn't parse date: ${jv.string}")
        }
    }

    /**
     * Returns null for null input or when no pattern matches; each pattern's parse failure is
     * caught and printed, never thrown.
     */
    fun toDate(string: String?): Date? {
        if (string != null) {
            val sdf1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
            val sdf2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
            val sdf3 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
            val sdf4 = SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US)
            val sdf5 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)
            val sdf6 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            var result: Date? = null

            // sdf3 keeps the device's default time zone, so zone-less "yyyy-MM-dd'T'HH:mm" text is
            // read as local time, while sdf2 and sdf6 read zone-less text as UTC.
            sdf1.timeZone = TimeZone.getTimeZone("UTC")
            sdf4.timeZone = TimeZone.getTimeZone("UTC")
            sdf2.timeZone = TimeZone.getTimeZone("UTC")
            sdf5.timeZone = TimeZone.getTimeZone("UTC")
            sdf6.timeZone = TimeZone.getTimeZone("UTC")

            // sdf6 and sdf1 both always run; sdf1 runs second, so its result replaces sdf6's if
            // both parse.
            try { result = sdf6.parse(string) } catch (ex: Exception) { System.out.print(ex) }
            try { result = sdf1.parse(string) } catch (ex: Exception) { System.out.print(ex) }

            // Each later pattern runs only while nothing has matched; e.g. "2020-01-02T03:04"
            // fails sdf6, sdf1, sdf2, sdf5 and sdf4, and sdf3 finally parses it.
            if (result == null) {
                try { result = sdf2.parse(string) } catch (ex: Exception) { System.out.print(ex) }
            }
            if (result == null) {
                try { result = sdf5.parse(string) } catch (ex: Exception) { System.out.print(ex) }
            }
            if (result == null) {
                try { result = sdf4.parse(string) } catch (ex: Exception) { System.out.print(ex) }
            }
            if (result == null) {
                try { result = sdf3.parse(string) } catch (ex: Exception) { System.out.print(ex) }
            }

            if (result != null) {
                return result
            }
        }
        return null
    }

    /**
     * Uses the same UTC pattern as sdf6 in toDate; null input gives null.
     */
    fun toString(value: Date?): String? {
        if (value != null) {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return sdf.format(value)
        }
        return null
    }

}
