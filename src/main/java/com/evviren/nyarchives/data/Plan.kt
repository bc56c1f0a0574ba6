/*
 * Plans are stored as Contentful entries cached in a local SQLite table. The companion builds a
 * Plan either from a Contentful JSON entry (fromJSON) or from a database row, by name
 * (mapRowParser) or by column position (rowParser). createAndInsert writes the plan row first and
 * then its PlanBenefitReference rows, which getPlanBenefitsForId later joins back to PlanBenefit.
 * The type and plans lookups fetch a NYDatabase through Koin rather than taking a database
 * argument. The benefits field holds a JSON array string that getBenefitItems parses back into a
 * list.
 */
package com.evviren.nyarchives.data

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.evviren.nyarchives.data.helpers.extractId
import com.evviren.nyarchives.database.NYDatabase
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

data class Plan(
    override var contentfulId: String,
    var planType: PlanType,
    var benefits: String,
    var banner: String?,
    var buyButtonText: String?,
    var planDescription: String?,
    var planHeaderImageId: String?,
    var displayName: String?
) : ContentfulItem {
    /**
     * Each constant carries the exact string stored in the planType column and matched against the
     * entry's English name field.
     */
    enum class PlanType(val planType: String) {
        Rust("NYA-RUST"),
        Patron("NYA-PATRON"),
        Unlimited("NYA-UNLIMITED"),
        Classic("NYA-CLASSIC"),
        Free("NYA-FREE");

        companion object {
            /**
             * Unknown or null input falls back to Free rather than throwing, so "NYA-RUST" yields
             * Rust but null or "NYA-GOLD" yields Free.
             */
            fun fromString(planType: String?): PlanType {
                PlanType.values().forEach {
                    if (it.planType == planType) {
                        return it
                    }
                }
                return Free
            }
        }
    }

    companion object : NYADataFactory<Plan>, KoinComponent {
        /**
         * These names are used both as insert keys and as lookup keys in mapRowParser, so the two
         * must stay in step with the table schema.
         */
        enum class Columns(val column: String) {
            ContentfulId("contentfulId"),
            PlanType("planType"),
            Benefits("benefits"),
            Banner("banner"),
            BuyButtonText("buyButtonText"),
            PlanDescription("planDescription"),
            PlanHeaderImage("planHeaderImage"),
            DisplayName("displayName")
        }

        const val TableName = "Plan"

        override fun rowParser(startIndex: Int, resetAfterParse: Boolean): NYRowParser<Plan> =
            object : NYRowParser<Plan> {
                // Reading the plan consumes eight consecutive columns starting at startIndex, and
                // finalRow reports the next unread index; startIndex 3 reads indexes 3 to 10 and
                // leaves finalRow at 11.
                private var finalIndex = startIndex
                override val finalRow: Int
                    get() = finalIndex

                override fun parseRow(columns: Array<Any?>): Plan {
                    val plan = Plan(
                        columns[finalIndex++] as String,
                        PlanType.fromString(columns[finalIndex++] as? String),
                        columns[finalIndex++] as String,
                        columns[finalIndex++] as? String,
                        columns[finalIndex++] as? String,
                        columns[finalIndex++] as? String,
                        columns[finalIndex++] as? String,
                        columns[finalIndex++] as? String
                    )

                    // Without this reset, a parser reused for a second row would start reading at
                    // startIndex plus 8.
                    if (resetAfterParse) {
                        finalIndex = startIndex
                    }

                    return plan
                }
            }

        /**
         * The sys.id value is mandatory, and a missing id throws a NullPointerException from the
         * !!. Benefits are re-serialized from the benefitsJSON array, or stored as an empty string
         * when that field is absent. All other fields are read from their en-US locale value.
         */
        override fun fromJSON(json: JsonObject): Plan {
            val fields = json.obj("fields")
            val sys = json.obj("sys")
            return Plan(
                sys?.string("id")!!,
                PlanType.fromString(fields?.obj("name")?.string("en-US")),
                fields?.obj("benefitsJSON")?.array<String>("en-US")?.toJsonString() ?: "",
                fields?.obj("banner")?.string("en-US"),
                fields?.obj("buyButtonText")?.string("en-US"),
                fields?.obj("planDescription")?.string("en-US"),
                extractId(fields?.obj("planHeaderImage")?.obj("en-US")),
                fields?.obj("displayName")?.string("en-US"))
        }

        override fun mapRowParser(): MapRowParser<Plan> =
            object : MapRowParser<Plan> {
                // The contentfulId, planType and benefits columns are cast to a non-null String,
                // so a NULL in any of them throws here.
                override fun parseRow(columns: Map<String, Any?>): Plan =
                    Plan(
                        columns[Columns.ContentfulId.column] as String,
                        PlanType.fromString(columns[Columns.PlanType.column] as String),
                        columns[Columns.Benefits.column] as String,
                        columns[Columns.Banner.column] as? String,
                        columns[Columns.BuyButtonText.column] as? String,
                        columns[Columns.PlanDescription.column] as? String,
                        columns[Columns.PlanHeaderImage.column] as? String?,
                        columns[Columns.DisplayName.column] as? String?)
            }

        /**
         * The plan row is inserted before its benefit references so they can point at an existing
         * plan id. Any failure is logged and rethrown to the caller.
         */
        override fun createAndInsert(database: SQLiteDatabase, json: JsonObject): Plan {
            return try {
                val plan = fromJSON(json)
                plan.insert(database)
                val fields = json.obj("fields")
                val result = plan.contentfulId
                PlanBenefitReference.createAndInsert(database, result, fields?.obj("planBenefit")?.array("en-US"))
                plan
            } catch (e: Exception) {
                Log.d("Parsing", "Plan failed to insert" + (e.localizedMessage ?: ""))
                throw e
            }
        }

        fun delete(database: SQLiteDatabase, contentfulId: String) {
            // The {itemId} placeholder is bound from the pair, so the id is passed as an argument
            // rather than spliced into the SQL.
            database.delete(TableName, "${Columns.ContentfulId.column} = {itemId}", "itemId" to contentfulId)
            PlanBenefitReference.deletePlanReference(database, contentfulId)
        }

        /**
         * Returns null when no stored plan has the given type.
         */
        fun type(type: PlanType): Plan? {
            val database = get<NYDatabase>()
            val result = database.use {
                select(TableName)
                    .whereArgs(
                        "${Columns.PlanType.column} = {planType}",
                        "planType" to type.planType
                    )
                    .parseOpt(mapRowParser())
            }

            return result
        }

        /**
         * Only stored plans whose id appears among the chosen map's values are returned, ordered
         * by their price.
         */
        val plans: List<Plan> get() {
            val database = get<NYDatabase>()
            // Plan entry ids differ per Contentful space
            val plans = if ("YOUR_CONTENTFUL_SPACE_ID" == "YOUR_OTHER_CONTENTFUL_SPACE_ID") mapOf(
                2 to "7vQN5nAskPtFOoCZQVZwtU",
                1 to "2KdmCC5Nd6bjnxuhI0EK7a",
                0 to "5blVeQTF3ewhKpdcKgANqY"
            ) else mapOf(
                2 to "VKlF9jUVLX6XVsEchE4bN",
                1 to "7o9WXbQvb61Sn9zPM9kgoK",
                0 to "5blVeQTF3ewhKpdcKgANqY"
            )
            val dbPlans = database.use {
                select(TableName).parseList(mapRowParser())
            }
            // Sorting compares the price strings, not numbers, and gives "0", "19.99", "39.99",
            // "99.99" for the current values.
            val result = dbPlans.filter { it.contentfulId in plans.values }
                .sortedBy { getPrice(it.planType) }

            return result
        }

        /**
         * Unlimited and Classic share one price, so their relative order after sorting depends on
         * their order in the table.
         */
        fun getPrice(type: PlanType) = when (type) {
            PlanType.Free -> "0"
            PlanType.Unlimited, PlanType.Classic -> "19.99"
            PlanType.Rust -> "39.99"
            PlanType.Patron -> "99.99"
        }

        fun getPlanBenefitsForId(database: SQLiteDatabase, contentfulId: String): List<PlanBenefit> {
            val query =
                "\n                        SELECT PlanBenefit.* FROM PlanBenefitReference\n" +
                        "\t                    INNER JOIN Plan ON PlanBenefitReference.planId = Plan.contentfulId\n" +
                        "\t                    INNER JOIN PlanBenefit ON PlanBenefitReference.planBenefitId = PlanBenefit.contentfulId\n" +
                        "                        WHERE Plan.contentfulId = ?\n" +
                        "                    "

            // The plan id is bound to the single ? parameter, and the cursor is closed once its
            // rows have been parsed into PlanBenefit objects.
            val cursor = database.rawQuery(query, arrayOf(contentfulId))
            return cursor.parseList(PlanBenefit.mapRowParser()).also { cursor.close() }
        }
    }

    override val tableName: String
        get() = TableName

    /**
     * Parses the JSON array string that fromJSON stored in benefits.
     */
    fun getBenefitItems() = Klaxon().parseArray<String>(benefits)

    /**
     * Column names come from Columns, and planHeaderImageId is written into the planHeaderImage
     * column. The insertOrThrow call throws on failure instead of returning -1.
     */
    override fun insert(database: SQLiteDatabase): Long {
        return database.insertOrThrow(
            TableName,
            Columns.ContentfulId.column to contentfulId,
            Columns.PlanType.column to planType.planType,
            Columns.Benefits.column to benefits,
            Columns.Banner.column to banner,
            Columns.BuyButtonText.column to buyButtonText,
            Columns.PlanDescription.column to planDescription,
            Columns.PlanHeaderImage.column to planHeaderImageId,
            Columns.DisplayName.column to displayName
        )
    }
}
