/*
 * Stand-in for requery's SQLiteOpenHelper: opens the app's database file through sqlite-jdbc and
 * runs onCreate or onUpgrade by its user_version, as Android's helper does.
 */
package io.requery.android.database.sqlite

import android.content.Context

abstract class SQLiteOpenHelper(private val context: Context?, private val name: String?,
                                @Suppress("UNUSED_PARAMETER") factory: Any?, private val version: Int) {
    private var database: SQLiteDatabase? = null

    val readableDatabase: SQLiteDatabase
        get() = writableDatabase

    val writableDatabase: SQLiteDatabase
        @Synchronized get() {
            database?.takeIf { it.isOpen }?.let { return it }
            // A null name throws here, whereas Android's helper opens an in-memory database for
            // it.
            val path = context!!.getDatabasePath(name!!).apply { parentFile?.mkdirs() }.path
            val db = SQLiteDatabase(path)
            val current = db.version
            // No transaction wraps these steps, unlike in Android's helper.
            if (current != version) {
                when {
                    current == 0 -> onCreate(db)
                    current < version -> onUpgrade(db, current, version)
                    else -> throw android.database.sqlite.SQLiteException("Can't downgrade database from version $current to $version")
                }
                db.version = version
            }
            database = db
            return db
        }

    abstract fun onCreate(db: SQLiteDatabase?)

    abstract fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int)
}
