/*
 * Stand-in for Anko Commons (org.jetbrains.anko, which no registry here serves): the logger that
 * the app calls, on android.util.Log.
 */
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.take(23).ifEmpty { "Anko" }
}

/**
 * These log at every level, without the Log.isLoggable check that Anko's logger makes first.
 */
fun AnkoLogger.debug(message: Any?, thr: Throwable? = null) { Log.d(loggerTag, message.toString(), thr) }
fun AnkoLogger.info(message: Any?, thr: Throwable? = null) { Log.i(loggerTag, message.toString(), thr) }
fun AnkoLogger.warn(message: Any?, thr: Throwable? = null) { Log.w(loggerTag, message.toString(), thr) }
fun AnkoLogger.error(message: Any?, thr: Throwable? = null) { Log.e(loggerTag, message.toString(), thr) }

inline fun AnkoLogger.debug(message: () -> Any?) { Log.d(loggerTag, message().toString()) }
inline fun AnkoLogger.info(message: () -> Any?) { Log.i(loggerTag, message().toString()) }
inline fun AnkoLogger.warn(message: () -> Any?) { Log.w(loggerTag, message().toString()) }
inline fun AnkoLogger.error(message: () -> Any?) { Log.e(loggerTag, message().toString()) }
