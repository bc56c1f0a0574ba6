/*
 * Holds month, day and year as ints, printed bracketed like "[3 14 2020]".
 */
package com.evviren.nyarchives.data

data class DisplayDate(val month: Int, val day: Int, val year: Int) {
    override fun toString() = "[$month $day $year]"
}
