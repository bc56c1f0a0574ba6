/*
 * Stores plan-to-benefit links as rows of a two-column SQLite table, one row per pair.
 * createAndInsert replaces every row for one plan with links built from a JSON array, and the two
 * delete helpers clear rows by either column. The companion also acts as the parser, turning query
 * rows back into instances by column position or by column name.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.data.helpers.extractId
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow

data class PlanBenefitReference(
    var planId: String,
    var planBenefitId: String
): NYData {

    /**
     * Throws instead of returning -1 when SQLite rejects the row; on success the result is the new
     * row id.
     */
    override fun insert(database: SQLiteDatabase): Long = database.insertOrThrow(
        TableName,
        Columns.PlanId.column to planId,
        Columns.PlanBenefitId.column to planBenefitId
    )

    companion object: NYDataParser<PlanBenefitReference> {
        const val TableName = "PlanBenefitReference"

        enum class Columns(val column: String) {
            PlanId("planId"),
            PlanBenefitId("planBenefitId")
        }

        // Reads two consecutive columns from startIndex, plan id first, so the query must select
        // them in that order; e.g. startIndex 3 reads columns 3 and 4 and leaves finalRow at 5,
        // and resetAfterParse puts it back to 3 for the next row.
        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<PlanBenefitReference> {
            class RefParser(val startIndex: Int, val resetAfterParse: Boolean) : NYRowParser<PlanBenefitReference> {
                private var finalIndex: Int = startIndex

                override val finalRow: Int get() = finalIndex

                override fun parseRow(columns: Array<Any?>): PlanBenefitReference {
                    val reference =
                        PlanBenefitReference(
                            planId = (columns[finalIndex++] as String),
                            planBenefitId = (columns[finalIndex++] as String)
                        )

                    if (resetAfterParse) {
                        finalIndex = startIndex
                    }

                    return reference
                }
            }

            return RefParser(startIndex, resetAfterParse)
        }

        override fun mapRowParser(): MapRowParser<PlanBenefitReference> {
            class RefParser : MapRowParser<PlanBenefitReference> {
                /**
                 * Values are found by column name, so column order in the query does not matter; a
                 * missing or non-string value fails the cast.
                 */
                override fun parseRow(columns: Map<String, Any?>): PlanBenefitReference {
                    val reference =
                        PlanBenefitReference(
                            planId = (columns[Columns.PlanId.column] as String),
                            planBenefitId = (columns[Columns.PlanBenefitId.column] as String)
                        )

                    return reference
                }
            }

            return RefParser()
        }



        fun createAndInsert(
            database: SQLiteDatabase,
            planContentfulID: String,
            benefitEntries: JsonArray<JsonObject>?
        ) {
            try {
                // Old links are removed first, so a null or empty array leaves the plan with no
                // benefits.
                deletePlanReference(database, planContentfulID)

                if(benefitEntries != null) {
                    for (entry in benefitEntries) {
                        // An entry without an id throws here; the catch logs it, leaving the old
                        // rows deleted and only earlier entries inserted.
                        val benefitId = entry.extractId()!!
                        PlanBenefitReference(planContentfulID, benefitId).insert(database)
                    }
                }

            } catch (e: Exception) {
                Log.d("JSON", e.localizedMessage)
            }
        }

        fun deletePlanReference(database: SQLiteDatabase, planContentfulId: String) {
            // Anko fills {planId} with the escaped value of the named argument.
            database.delete(PlanBenefitReference.TableName, "${Columns.PlanId.column} = {planId}", "planId" to  planContentfulId )
        }

        fun deleteBenefitReferences(database: SQLiteDatabase, benefitContentfulId: String) {
            database.delete( PlanBenefitReference.TableName, "${Columns.PlanBenefitId.column} = {planBenefitId}", "planBenefitId" to benefitContentfulId)
        }
    }
}
