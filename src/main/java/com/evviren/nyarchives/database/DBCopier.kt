/*
 * Copies a database packaged in the app's assets into its private databases directory and reports
 * the outcome as a Kovenant promise. The version kept in AppPreferences, fetched through Koin,
 * decides whether to copy at all. It is raised only after the whole file is written, so a failed
 * copy runs again on the next call. All work happens on the calling thread, so the returned
 * promise is already settled.
 */
package com.evviren.nyarchives.database

import android.content.Context
import com.evviren.nyarchives.AppPreferences
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.resolve
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class DBCopier {
    companion object : KoinComponent {
        // Copies the bundled database from the assets when the stored version is older than the requested one.
        fun copyIfNeeded(context: Context, dbFileName: String, version: Int): Promise<Unit, Exception> {
            val preferences: AppPreferences = get()
            val databaseVersion = preferences.databaseVersion
            val deferred = deferred<Unit, Exception>()
            // Equal or newer stored versions skip the copy, e.g. stored 3 with requested 3
            // resolves at once.
            if (databaseVersion >= version) {
                deferred.resolve()
                return deferred.promise
            }
            val buffer = ByteArray(2048)
            val dbDirectoryPath = context.applicationInfo.dataDir + "/databases/"
            val dbFilePath = dbDirectoryPath + dbFileName
            val assetPath = "databases/$dbFileName"
            try {
                val directory = File(dbDirectoryPath)
                if (!directory.exists()) {
                    directory.mkdir()
                }
                val output = FileOutputStream(dbFilePath)
                val input = context.assets.open(assetPath)
                var done = false
                // read returns -1 at end of stream, so a 5000-byte asset takes writes of 2048,
                // 2048 and 904 bytes.
                while (!done) {
                    val bytesRead = input.read(buffer)
                    if (bytesRead > 0) {
                        output.write(buffer, 0, bytesRead)
                    }
                    else {
                        done = true
                    }
                }
                output.close()
                output.flush()
                input.close()
                preferences.databaseVersion = version
                deferred.resolve()
            } catch (e: IOException) {
                deferred.reject(DBCopyError(e.cause))
            }
            return deferred.promise
        }
    }
}
