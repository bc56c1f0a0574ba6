/*
 * Moves PlanBenefit records between Contentful-style JSON, an SQLite table and back. fromJSON
 * splits the entry into its "fields" and "sys" objects and reads each localized value under
 * "en-US", and createAndInsert parses an entry and then writes it with insert. Two parsers rebuild
 * records from query results, one by column name and one by position in a flat array that may hold
 * several records side by side. delete removes a row and then its benefit references, and
 * allBenefits reads every row in position order.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.beust.klaxon.JsonObject
import com.evviren.nyarchives.database.NYDatabase
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class PlanBenefit (override var contentfulId:String, var benefitTitle: String?, var planBenefit: String, var positionNumber: Long?, var customCheckImages: String?): ContentfulItem {

    override val tableName: String
        get() = TableName

    override fun insert(database: SQLiteDatabase): Long {
        // Returns the new row id, and throws instead of returning -1 when the insert fails.
        return database.insertOrThrow(TableName,
            Columns.ContentfulId.column to contentfulId,
            Columns.BenefitTitle.column to benefitTitle,
            Columns.PlanBenefit.column to planBenefit,
            Columns.PositionNumber.column to positionNumber,
            Columns.CustomCheckImages.column to customCheckImages
        )
    }

    companion object: NYADataFactory<PlanBenefit>,KoinComponent {

        const val TableName = "PlanBenefit"

        /**
         * The positional row parser reads the five columns in this same order, so reordering
         * entries here means changing that parser too.
         */
        enum class Columns(val column: String) {
            ContentfulId("contentfulId"),
            BenefitTitle("benefitTitle"),
            PlanBenefit("planBenefit"),
            PositionNumber("positionNumber"),
            CustomCheckImages("customCheckImages");
        }

        override fun fromJSON(json: JsonObject): PlanBenefit {

            // separate fields and sys to simplify retrieval
            val fields = json.obj("fields")
            val sys = json.obj("sys")

            //retrieve each value
            val contentful_id: String = sys?.string("id")!!
            val benefit_title = fields?.obj("benefitTitle")?.string("en-US")
            // Falls back to an empty string because both row parsers cast this column to a
            // non-null String.
            val plan_benefit = fields?.obj("planBenefit")?.string("en-US") ?: ""
            val position_number: Long? = fields?.obj("positionNumber")?.long_("en-US")
            val custom_image_array =fields?.obj("customCheckImages")?.string("en-US")

            return PlanBenefit(contentful_id,benefit_title,plan_benefit,position_number,custom_image_array )
        }

        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): PlanBenefit {
            // Any failure is logged and then rethrown, so callers still see it and nothing is
            // returned for a bad entry.
            try
            {
                val item = fromJSON(json)
                item.insert(database)
                Log.d("Parsing", "Inserted PlanBenefit")
                return item
            }
            catch(e: Exception) { Log.d("Parsing", "PlanBenefit failed to insert" + (e.localizedMessage ?: "")); throw e }
        }

        override fun mapRowParser() : MapRowParser<PlanBenefit> {

            class PlanBenefitMapRowParser : MapRowParser<PlanBenefit> {

                override fun parseRow(columns: Map<String, Any?>): PlanBenefit{
                    val contentful_id = columns.get(Columns.ContentfulId.column) as String
                    // The nullable casts give null for absent values, while the id and planBenefit
                    // casts throw if the column is null.
                    val benefit_title = columns.get(Columns.BenefitTitle.column) as? String
                    val plan_benefit = columns.get(Columns.PlanBenefit.column) as String
                    val position_number = columns.get(Columns.PositionNumber.column) as? Long
                    val custom_check_images = columns.get(Columns.CustomCheckImages.column) as? String

                    return PlanBenefit(contentful_id,benefit_title,plan_benefit,position_number,custom_check_images)
                }

            }

            return PlanBenefitMapRowParser()
        }

        override fun rowParser(startIndex: Int, resetAfterParse:Boolean) : NYRowParser<PlanBenefit> {

            class PlanBenefitRowParser(val startIndex: Int, val resetAfterParse: Boolean) : NYRowParser<PlanBenefit> {
                /**
                 * Advances by one per column read and exposes, through finalRow, where the next
                 * parser in a joined row should start.
                 */
                private var finalIndex = startIndex

                override val finalRow: Int
                    get() = finalIndex

                override fun parseRow(columns: Array<Any?>) : PlanBenefit {
                    // With startIndex 3, this reads columns 3 to 7, and finalRow becomes 8.
                    val contentful_id = columns[finalIndex++] as String
                    val benefit_title = columns[finalIndex++] as? String
                    val plan_benefit = columns[finalIndex++] as String
                    val position_number = columns[finalIndex++] as? Long
                    val custom_check_images = columns[finalIndex++] as? String


                    val row = PlanBenefit(contentful_id,benefit_title,plan_benefit,position_number, custom_check_images)
                    // Resetting lets one parser instance read the same column span on every row.
                    // Without it, the second row would start at index 8.
                    if(resetAfterParse) {
                        finalIndex = startIndex
                    }
                    return row
                }

            }

            return PlanBenefitRowParser(startIndex, resetAfterParse)
        }

        fun delete(database: SQLiteDatabase, contentfulId: String) {
            // Anko fills the {itemId} placeholder from the named argument.
            database.delete(TableName, "${Columns.ContentfulId.column} = {itemId}", "itemId" to contentfulId)
            // Runs after the row delete, so the benefit's references go too.
            PlanBenefitReference.deleteBenefitReferences(database, contentfulId)
        }

        val allBenefits: List<PlanBenefit> get() {

            return get<NYDatabase>().use {

                // Ascending order puts rows with a null positionNumber first, as SQLite sorts
                // nulls lowest.
                this.select(TableName).orderBy("positionNumber", SqlOrderDirection.ASC).parseList(PlanBenefit.mapRowParser())
            }
        }
    }
}
