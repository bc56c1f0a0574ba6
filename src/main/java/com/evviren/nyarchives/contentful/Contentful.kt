/*
 * Runs remote requests through ContentfulRunner and wraps each in a Kovenant promise. It covers
 * paged syncing that follows the returned tokens, fetching subscriptions, posting newsletter and
 * mail actions, patching Vimeo video assets into NYDatabase, and removing local entries that are
 * no longer present remotely. Multi-step work recurses: on the next token, on the next skip
 * offset, or on the tail of the asset list, with each step chained by bind or by a nested
 * deferred.
 */
package com.evviren.nyarchives.contentful

import android.content.Context
import android.util.Log
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.data.ContentfulEntry
import com.evviren.nyarchives.data.Entry
import com.evviren.nyarchives.data.Mail
import com.evviren.nyarchives.data.Video
import com.evviren.nyarchives.data.subscription.Subscription
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.vimeoApi.VideoError
import com.evviren.nyarchives.vimeoApi.Vimeo
import com.evviren.nyarchives.vimeoApi.VimeoStream
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.functional.bind
import nl.komponents.kovenant.functional.map
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.then
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.transaction
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

class Contentful: KoinComponent {
    fun sync(syncToken: String?): Promise<Any, Exception> {
        val api = ContentfulSync(syncToken)

        // While the runner returns a String, it is taken as the next sync token and sync recurses;
        // any other result ends the chain resolved with true. bind makes the returned promise
        // settle with the last page.
        return ContentfulRunner().run(api).bind {
            val newSyncToken = it as? String
            Log.d("NYA_", "NEW TOKEN: $newSyncToken")
            newSyncToken?.let { token ->
                sync(token)
            } ?: deferred<Any, Exception>().let {
                it.resolve(true)
                it.promise
            }
        }
    }

    fun getSubScriptions(context: Context): Promise<Subscription, Exception> {
        // map casts the runner's result to Subscription; any other result, including null, is
        // thrown as InvalidResponseException and fails the returned promise.
        return ContentfulRunner().run(SubscriptionAPI(context)).map { it as? Subscription ?: throw InvalidResponseException() }
    }

    fun subscribeToNewsletter(subscribe: Boolean): Promise<Unit, Exception> {
        val action = NewsLetterAPI(subscribe)
        val deferred = deferred<Unit, Exception>()
        // The runner's result is discarded. The caller gets Unit once the action succeeds, or the
        // same exception the runner failed with.
        ContentfulRunner().run(action).then {
            deferred.resolve()
        }.fail {
            deferred.reject(it)
        }

        return deferred.promise
    }

    fun sendMail(mail: Mail): Promise<Unit, Exception> {
        val action = MailAPI(mail)
        val deferred = deferred<Unit, Exception>()
        // Same pattern as subscribeToNewsletter: the result is dropped and only success or failure
        // is passed on.
        ContentfulRunner().run(action).then {
            deferred.resolve()
        }.fail {
            deferred.reject(it)
        }

        return deferred.promise
    }

    fun patchUpAssets(assets: List<Asset>): Promise<List<Asset>, Exception> {
        // Only the head of the list is handled per call, and each path recurses on the tail. So n
        // assets lead to up to n nested calls, and an empty list ends the recursion.
        val asset = assets.firstOrNull()
        val deferred = deferred<List<Asset>, Exception>()
        if (asset == null) {
            deferred.resolve(listOf())
        }
        else if (asset.assetId != null) {
            Vimeo().video(asset.assetId).then {video ->
                val thumb = video.largestThumb()
                val stream = video.stream(VimeoStream.Quality.HLS)
                val db = get<NYDatabase>()

                // Without a thumbnail nothing is stored for this asset, and processing moves
                // straight on to the rest.
                thumb?.let { thumb ->
                    db.use {
                        // The asset and its video go in one transaction, so both rows are stored
                        // or neither; a video without an HLS stream stores the asset alone.
                        transaction {
                            val thumbAsset = Asset(
                                asset.assetId,
                                thumb.link,
                                Asset.VideoThumbType,
                                0,
                                thumb.width,
                                thumb.height
                            )

                            thumbAsset.insert(this)

                            thumbAsset.assetId?.let { id ->
                                stream?.let { Video.createAndInsert(id, it.link) }
                            }
                        }
                    }
                }

                // The first asset is done; patch up the remaining ones
                if (assets.lastIndex > 0) {
                    // Example: three assets give lastIndex 2, so subList(1, 3) holds the other
                    // two. get() blocks this callback until the tail finishes, so assets are
                    // patched strictly one after another, and a failure in the tail surfaces in
                    // fail below.
                    val subList = assets.subList(1, assets.size)
                    patchUpAssets(subList).get()
                } else listOf()

            }.success {
                if (it.isEmpty()) { deferred.resolve(listOf()) }
            }.fail {
                // A VideoError skips this asset instead of failing the whole call; the remaining
                // ones are still patched up.
                when(it is VideoError) {
                    true -> patchUpAssets(assets.subList(1, assets.size)).success { deferred.resolve(it) }.fail { deferred.reject(it) }
                    else -> deferred.reject(it)
                }
            }
        }
        else {
            // An asset without an id has no video to look up; the remaining ones are patched up.
            patchUpAssets(assets.subList(1, assets.size)).success { deferred.resolve(it) }.fail { deferred.reject(it) }
        }

        return  deferred.promise
    }

    fun deleteMissingItems(skipAmount: Int = 0, first: Boolean = true): Promise<PagedResult, Exception> {
        return ContentfulRunner().run(ContentfulDeleteItemSync(skipAmount)).bind {
            val result = it as? PagedResult ?: throw InvalidResponseException()

            // Pages are 1000 items wide. Example: with total 2500, skips go 0, 1000, 2000; then
            // 3000 > 2500 resolves with that last page. With total 1000, 1000 <= 1000 still
            // requests one more page at skip 1000.
            var totalProcessed = result.skip + 1000

            if (totalProcessed <= result.total) {
                deleteMissingItems(totalProcessed, false)
            } else {
                Promise.of(result)
            }
        }
    }

    fun deleteItemsThatDisappeared(database: NYDatabase): Promise<Unit, Exception> {
        return deleteMissingItems().bind {
            // A zero total from the remote ends the chain without touching the database.
            if (it.total == 0) { Promise.of(Unit) }
            else {
                database.use {
                    transaction {
                        // If ContentfulEntry were empty, NOT IN would match every Entry row and
                        // delete them all; this check prevents that.
                        if (ContentfulEntry.count(this) > 0) {
                            val rawQuery = """
                            SELECT * FROM Entry
                            WHERE contentfulId
                            NOT IN
                            (SELECT contentfulId from ContentfulEntry)
                            """

                            val cursor = rawQuery(rawQuery, arrayOf())
                            // parseList reads all matching rows into a list before any delete
                            // runs. The cursor stays open until after the deletes.
                            cursor.parseList(Entry.mapRowParser())
                                .forEach { entry ->
                                    entry.delete(this)
                                }
                            cursor.close()
                        }
                    }
                }
                // Reached only after the transaction has finished, because database.use runs its
                // block synchronously.
                Promise.of(Unit)
            }
        }
    }
}
