/*
 * Stand-in for Anko SQLite (org.jetbrains.anko.db, which no registry here serves): the helper,
 * queries, row parsers and table functions that the app calls, on android.database.sqlite.
 */
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Opens the database for each use and closes it when the last concurrent use ends. */
abstract class ManagedSQLiteOpenHelper(context: Context, name: String?,
                                       factory: SQLiteDatabase.CursorFactory? = null, version: Int = 1)
    : SQLiteOpenHelper(context, name, factory, version) {
    private var counter = 0
    private var db: SQLiteDatabase? = null

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        val database = synchronized(this) {
            if (counter++ == 0) db = writableDatabase
            db!!
        }
        try {
            return database.f()
        } finally {
            synchronized(this) {
                if (--counter == 0) {
                    db?.close()
                    db = null
                }
            }
        }
    }
}

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

enum class SqlOrderDirection { ASC, DESC }

open class SqlType(val name: String)
val TEXT = SqlType("TEXT")

private fun Cursor.value(index: Int): Any? = when (getType(index)) {
    Cursor.FIELD_TYPE_INTEGER -> getLong(index)
    Cursor.FIELD_TYPE_FLOAT -> getDouble(index)
    Cursor.FIELD_TYPE_STRING -> getString(index)
    Cursor.FIELD_TYPE_BLOB -> getBlob(index)
    else -> null
}

private fun Cursor.rowArray(): Array<Any?> = Array(columnCount) { value(it) }
private fun Cursor.rowMap(): Map<String, Any?> = (0 until columnCount).associate { getColumnName(it) to value(it) }

private fun <T> Cursor.rows(row: Cursor.() -> T): List<T> = use {
    val list = ArrayList<T>(count)
    while (moveToNext()) list.add(row())
    list
}

fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> = rows { parser.parseRow(rowArray()) }
fun <T : Any> Cursor.parseList(parser: MapRowParser<T>): List<T> = rows { parser.parseRow(rowMap()) }

fun <T : Any> Cursor.parseOpt(parser: RowParser<T>): T? = parseList(parser).single(allowNone = true)
fun <T : Any> Cursor.parseOpt(parser: MapRowParser<T>): T? = parseList(parser).single(allowNone = true)

fun <T : Any> Cursor.parseSingle(parser: RowParser<T>): T = parseList(parser).single(allowNone = false)!!
fun <T : Any> Cursor.parseSingle(parser: MapRowParser<T>): T = parseList(parser).single(allowNone = false)!!

private fun <T> List<T>.single(allowNone: Boolean): T? = when {
    size == 1 -> this[0]
    size == 0 && allowNone -> null
    else -> throw SQLiteException("parse${if (allowNone) "Opt" else "Single"} accepts only ${if (allowNone) "zero or " else ""}one row, not $size")
}

private typealias SQLiteException = android.database.sqlite.SQLiteException

/** A parser that builds T through its constructor of as many parameters as the row has columns. */
inline fun <reified T : Any> classParser(): RowParser<T> = ClassParser(T::class.java)

class ClassParser<T>(private val type: Class<T>) : RowParser<T> {
    override fun parseRow(columns: Array<Any?>): T {
        // The constructor is found again for each row, as the first declared one, public or not,
        // with as many parameters as there are columns; none gives NoSuchElementException. Anko's
        // parser settles on a single public constructor when it is built and throws
        // IllegalArgumentException on a column count that does not match.
        val constructor = type.declaredConstructors.first { it.parameterTypes.size == columns.size }
        val args = columns.mapIndexed { i, value ->
            val param = constructor.parameterTypes[i]
            when {
                value is Long && (param == Int::class.java || param == Integer::class.java) -> value.toInt()
                value is Double && (param == Float::class.java || param == java.lang.Float::class.java) -> value.toFloat()
                else -> value
            }
        }
        @Suppress("UNCHECKED_CAST")
        return constructor.newInstance(*args.toTypedArray()) as T
    }
}

@Suppress("UNCHECKED_CAST")
fun <T1, T2, R> rowParser(parser: (T1, T2) -> R): RowParser<R> = object : RowParser<R> {
    override fun parseRow(columns: Array<Any?>): R {
        if (columns.size != 2) throw SQLiteException("Invalid row: 2 columns required")
        return parser(columns[0] as T1, columns[1] as T2)
    }
}

open class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String,
                              private val columns: Array<out String>) {
    private var distinct = false
    private var selection: String? = null
    private var selectionArgs: Array<out String>? = null
    private val orderBy = ArrayList<String>()
    private var limit: String? = null

    fun distinct(): SelectQueryBuilder = apply { distinct = true }

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder = apply {
        selection = applyArguments(select, *args)
    }

    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder = apply {
        selection = select
        selectionArgs = args
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder = apply {
        orderBy.add(if (direction == SqlOrderDirection.DESC) "$value DESC" else value)
    }

    fun limit(count: Int): SelectQueryBuilder = apply { limit = count.toString() }

    fun <T> exec(f: Cursor.() -> T): T = db.query(distinct, tableName, if (columns.isEmpty()) null else columns,
        selection, selectionArgs, null, null, orderBy.joinToString(", ").ifEmpty { null }, limit).use { it.f() }

    fun <T : Any> parseSingle(parser: RowParser<T>): T = exec { parseSingle(parser) }
    fun <T : Any> parseSingle(parser: MapRowParser<T>): T = exec { parseSingle(parser) }
    fun <T : Any> parseOpt(parser: RowParser<T>): T? = exec { parseOpt(parser) }
    fun <T : Any> parseOpt(parser: MapRowParser<T>): T? = exec { parseOpt(parser) }
    fun <T : Any> parseList(parser: RowParser<T>): List<T> = exec { parseList(parser) }
    fun <T : Any> parseList(parser: MapRowParser<T>): List<T> = exec { parseList(parser) }
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String): SelectQueryBuilder =
    SelectQueryBuilder(this, tableName, columns)

/** Fills each {name} of the clause with its value, strings quoted. */
fun applyArguments(whereClause: String, vararg args: Pair<String, Any>): String {
    val values = args.toMap()
    return Regex("\\{([^}]+)\\}").replace(whereClause) { match ->
        val value = values[match.groupValues[1]] ?: throw IllegalStateException("Can't find a value for ${match.value}")
        if (value is String) "'" + value.replace("'", "''") + "'" else value.toString()
    }
}

private fun contentValues(values: Array<out Pair<String, Any?>>) = ContentValues().apply {
    for ((key, value) in values) when (value) {
        null -> putNull(key)
        is Boolean -> put(key, if (value) 1 else 0)
        is Byte -> put(key, value)
        is ByteArray -> put(key, value)
        is Double -> put(key, value)
        is Float -> put(key, value)
        is Int -> put(key, value)
        is Long -> put(key, value)
        is Short -> put(key, value)
        is String -> put(key, value)
        else -> throw IllegalArgumentException("Non-supported value type: ${value.javaClass.name}")
    }
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, contentValues(values))

fun SQLiteDatabase.insertOrThrow(tableName: String, vararg values: Pair<String, Any?>): Long =
    insertOrThrow(tableName, null, contentValues(values))

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int =
    delete(tableName, applyArguments(whereClause, *args).ifEmpty { null }, null)

fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    // Anko's version also ends the transaction without committing, and without rethrowing, when
    // the code throws its TransactionAbortException. Here any throw rolls back and propagates.
    try {
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val escaped = tableName.replace("`", "``")
    execSQL("CREATE TABLE ${if (ifNotExists) "IF NOT EXISTS " else ""}`$escaped`(" +
        columns.joinToString(", ") { "${it.first} ${it.second.name}" } + ");")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}`${tableName.replace("`", "``")}`;")
}
