/*
 * Stand-in for requery's sqlite-android (io.requery:sqlite-android, which no registry here
 * serves): the members that the app calls, handing on to the served org.xerial:sqlite-jdbc, whose
 * SQLite has the FTS5 module and bm25 that search needs.
 */
package io.requery.android.database.sqlite

import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import java.io.Closeable
import java.sql.Connection
import java.sql.DriverManager

class SQLiteDatabase internal constructor(path: String) : Closeable {
    // The platform's SQLite opens the same file in this process, where neither copy sees the
    // other's locks: a journal on disk would look hot to it and be rolled back mid-transaction.
    private val connection: Connection = DriverManager.getConnection("jdbc:sqlite:$path").apply {
        createStatement().use {
            it.execute("PRAGMA busy_timeout = 5000")
            it.execute("PRAGMA journal_mode = MEMORY")
        }
    }

    val isOpen: Boolean
        get() = !connection.isClosed

    var version: Int
        get() = connection.createStatement().use { s -> s.executeQuery("PRAGMA user_version").use { it.getInt(1) } }
        set(value) { connection.createStatement().use { it.execute("PRAGMA user_version = $value") } }

    fun rawQuery(sql: String, selectionArgs: Array<out String?>?): Cursor =
        connection.prepareStatement(sql).use { statement ->
            selectionArgs?.forEachIndexed { i, arg -> statement.setString(i + 1, arg) }
            // Every row is copied into the MatrixCursor and the statement is closed before this
            // returns, whereas requery's cursor fills a window of rows as it moves.
            statement.executeQuery().use { rows ->
                val meta = rows.metaData
                val cursor = MatrixCursor(Array(meta.columnCount) { meta.getColumnLabel(it + 1) })
                while (rows.next()) {
                    cursor.addRow(Array(meta.columnCount) {
                        when (val value = rows.getObject(it + 1)) {
                            is Int -> value.toLong()
                            else -> value
                        }
                    })
                }
                cursor
            }
        }

    fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<out String?>?): Int {
        val keys = values.keySet().toList()
        val sql = "UPDATE $table SET ${keys.joinToString(", ") { "$it = ?" }}" +
            (if (whereClause.isNullOrEmpty()) "" else " WHERE $whereClause")
        return execute(sql, keys.map { values.get(it) } + (whereArgs?.toList() ?: emptyList()))
    }

    /**
     * nullColumnHack is ignored, so empty values give invalid SQL, and a row that the conflict
     * rule skips returns this connection's previous rowid. Android's API inserts NULL into that
     * column and returns -1.
     */
    fun insertWithOnConflict(table: String, nullColumnHack: String?, values: ContentValues, conflictAlgorithm: Int): Long {
        val keys = values.keySet().toList()
        val sql = "INSERT${CONFLICT_VALUES[conflictAlgorithm]} INTO $table (${keys.joinToString(", ")}) " +
            "VALUES (${keys.joinToString(", ") { "?" }})"
        execute(sql, keys.map { values.get(it) })
        return connection.createStatement().use { s -> s.executeQuery("SELECT last_insert_rowid()").use { it.getLong(1) } }
    }

    private fun execute(sql: String, args: List<Any?>): Int = connection.prepareStatement(sql).use { statement ->
        args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
        statement.executeUpdate()
    }

    override fun close() {
        connection.close()
    }

    companion object {
        const val CONFLICT_NONE = 0
        const val CONFLICT_ROLLBACK = 1
        const val CONFLICT_ABORT = 2
        const val CONFLICT_FAIL = 3
        const val CONFLICT_IGNORE = 4
        const val CONFLICT_REPLACE = 5
        private val CONFLICT_VALUES = arrayOf("", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE")
    }
}
