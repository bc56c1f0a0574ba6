/*
 * Keeps the user's subscription state in a private SharedPreferences file named "Subscriptions"
 * and fetches the purchasable plans from the server. Each instance loads the stored values when it
 * is created. fromJson builds an instance from a server payload, and the caller persists it with
 * write(). read(), write() and reset() share the same Keys names, so any listener registered
 * through registerChangeObserver sees every write. requestSubscriptionsPlans is independent of any
 * instance: it merges plan descriptions and store prices from one HTTP response into a list of
 * SubscriptionPlan values, which it delivers through a Kovenant promise.
 */
package com.evviren.nyarchives.data.subscription

import android.content.Context
import android.content.SharedPreferences
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonValue
import com.beust.klaxon.Klaxon
import com.beust.klaxon.KlaxonException
import com.beust.klaxon.Parser
import com.evviren.nyarchives.Servers
import com.evviren.nyarchives.data.DateConverter
import com.evviren.nyarchives.data.helpers.patchUpImageURLs
import com.squareup.okhttp.Callback
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import java.io.IOException
import java.io.StringReader
import java.util.Date
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class Subscription(context: Context) {

    /**
     * The tier is never stored itself; read() and fromJson always derive it again from planId
     * through fromSubscriptionString.
     */
    enum class Level {
        Free,
        Monthly,
        Yearly;

        companion object {
            /**
             * The match is exact and case-sensitive, so null, an empty string or any unknown id
             * falls to Free. For example, "NYA-UNLIMITED-YEARLY-RUST" gives Yearly and
             * "NYA-RUST-MONTHLY" gives Monthly.
             */
            fun fromSubscriptionString(planId: String?) : Level {
                return when(planId) {
                    "NYA-RUST-MONTHLY" -> {
                        return Monthly
                    }
                    "NYA-UNLIMITED-YEARLY-RUST" ,
                    "NYA-UNLIMITED-YEARLY",
                    "NYA-UNLIMITED-YEARLY-PATRON", ->
                        return Yearly

                    "NYA-UNLIMITED-MONTHLY" -> {
                        return Monthly
                    } else -> {
                        return Free
                    }
                }
            }
        }
    }

    /**
     * The same key strings name both the server JSON fields and the preference entries. Renaming
     * one changes the payload field read and orphans values already stored on devices.
     */
    enum class Keys(val key: String) {
        Id("id"),
        Status("status"),
        IsActive("active"),
        PritatecJWT("pritatec_jwt"),
        PlanId("planId"),
        CurrentPeriodEnd("current_period_end"),
        CurrentPeriodStart("current_period_start"),
        Subscription("subscription")
    }

    companion object {
        /**
         * Throws if the payload has no "subscription" object. Missing fields inside it fall back
         * to empty, false or null. The new instance's constructor first loads the stored values,
         * and the apply block then overwrites them.
         */
        fun fromJson(json: JsonObject, context: Context): Subscription {
            val subscriptionObject = json.obj(Keys.Subscription.key)!!
            return Subscription(context).apply {
                subscriptionId = subscriptionObject.string(Keys.Id.key) ?: ""
                status = subscriptionObject.string(Keys.Status.key) ?: ""
                isActive = subscriptionObject.boolean(Keys.IsActive.key) ?: false
                planId = subscriptionObject.string(Keys.PlanId.key) ?: ""
                // This must come after planId is assigned inside the apply block; otherwise level
                // would be derived from the value just loaded from preferences.
                level = Level.fromSubscriptionString(planId)
                // The JWT is read from the top-level object, not from the nested subscription
                // object like the other fields.
                pritatecJWT = json.string(Keys.PritatecJWT.key) ?: ""

                // The server sends epoch seconds and Date expects milliseconds. For example, 60
                // becomes 60000, one minute after the epoch.
                currentPeriodBegin = subscriptionObject.long(Keys.CurrentPeriodStart.key)?.let {
                    Date(it * 1000)
                }
                currentPeriodEnd = subscriptionObject.long(Keys.CurrentPeriodEnd.key)?.let {
                    Date(it * 1000)
                }
            }
        }

        /**
         * Returns at once; the promise settles later on the OkHttp callback thread. Callers must
         * move to the UI thread themselves before touching views.
         */
        fun requestSubscriptionsPlans(): Promise<List<SubscriptionPlan>, Exception> {
            val deferred = deferred<List<SubscriptionPlan>, Exception>()

            val client = OkHttpClient()

            val url = Servers.address("https://management.music-vault.example/api/subscriptions/plan-prices")
            val endpoint = Request.Builder().url(url).build()

            println("[Subscriptions] Plans URL => $url")

            // Maps each plan's display key to the entry id under which its description sits in
            // planInformation.data.plan.
            var plansMapIds = mutableMapOf(
                "Patron" to "VKlF9jUVLX6XVsEchE4bN",
                "Rust" to "7o9WXbQvb61Sn9zPM9kgoK",
                "Unlimited" to "5blVeQTF3ewhKpdcKgANqY"
            )

            // The QA environment uses different plan entry ids
            if (url.contains("management-qa")) {
                plansMapIds = mutableMapOf(
                    "Patron" to "7vQN5nAskPtFOoCZQVZwtU",
                    "Rust" to "2KdmCC5Nd6bjnxuhI0EK7a",
                    "Unlimited" to "5blVeQTF3ewhKpdcKgANqY"
                )
            }

            // Maps the same display keys to the store product ids that are matched against
            // planPrices. A key missing here leaves that plan without a price.
            val pricesMapIds = mutableMapOf(
                "Patron" to "NYA-UNLIMITED-YEARLY-PATRON",
                "Rust" to "NYA-UNLIMITED-YEARLY-RUST",
                "Unlimited" to "NYA-UNLIMITED-YEARLY"
            )

            client.newCall(endpoint).enqueue(object : Callback {
                override fun onFailure(request: Request?, e: IOException?) {
                    println("[Subscriptions] retrieving plans FAILURE => => ${e?.localizedMessage}")
                    deferred.reject(e!!)
                }

                override fun onResponse(response: Response?) {
                    println("[Subscriptions] retrieving plans SUCCESS")

                    val responseBody = response?.body()

                    // A non-2xx status is reported as a rejection further down, without parsing
                    // the body.
                    if (response!!.isSuccessful) {
                        val parser = Parser()

                        val stories: MutableList<SubscriptionPlan> = mutableListOf()
                        val prices: MutableList<SubscriptionPrice> = mutableListOf()
                        // The whole body must be a JSON object; anything else throws inside the
                        // callback.
                        val result = parser.parse(responseBody!!.charStream()) as? JsonObject
                            ?: throw KlaxonException("Unable to parse Style")

                        val planInfoResult: JsonObject? = result.obj("planInformation")

                        val plansJson: JsonObject? =
                                planInfoResult?.obj("data")?.obj("plan")

                        val klaxon = Klaxon()

                        // planPrices is required (!!). It is serialized back to text and re-read
                        // through a parser bound to SubscriptionPrice, and each element is then
                        // converted on its own.
                        result.array<JsonObject>("planPrices")!!.let { planPrices ->
                            val def = StringBuilder(planPrices.toJsonString()).toString()

                            val parsedResult =
                                klaxon.parser(SubscriptionPrice::class).parse(StringReader(def))
                            val array = parsedResult as JsonArray<*>

                            prices.addAll(
                                array.map {
                                    // Objects go through fromJsonObject, nulls throw, and any
                                    // other value goes through the converter Klaxon registers for
                                    // SubscriptionPrice.
                                    return@map when (it) {
                                        is JsonObject ->
                                            klaxon
                                                .fromJsonObject(
                                                    it,
                                                    SubscriptionPrice::class.java,
                                                    SubscriptionPrice::class
                                                ) as? SubscriptionPrice
                                                ?: throw KlaxonException("Couldn't convert $it")
                                        null -> throw KlaxonException("Couldn't convert $it")
                                        else -> klaxon
                                            .findConverterFromClass(SubscriptionPrice::class.java, null)
                                            .fromJson(JsonValue(it, null, null, klaxon)) as SubscriptionPrice
                                    }
                                }
                            )
                        }
                        // One SubscriptionPlan is built per entry in plansMapIds, so the result
                        // always has three items. Description fields are null when the entry id is
                        // absent from plansJson.
                        plansMapIds.forEach{
                            val mapItem = it
                            val name = plansJson?.obj(mapItem.value)?.string("name")
                            val buyButtonText = plansJson?.obj(mapItem.value)?.string("buyButtonText")
                            val displayName = plansJson?.obj(mapItem.value)?.string("displayName")
                            val planDescription = plansJson?.obj(mapItem.value)?.string("planDescription")
                            val id = plansJson?.obj(mapItem.value)?.string("id")

                            val planHeaderImage = PlanHeaderImage(
                                plansJson?.obj(mapItem.value)?.obj("planHeaderImage")?.obj("fields")?.string("title"),
                                patchUpImageURLs(plansJson?.obj(mapItem.value)?.obj("planHeaderImage")?.obj("fields")?.obj("file")?.string("url") ?: "")
                            )
                            var price = ""
                            var productId = ""

                            // Product ids are compared ignoring case. If several prices match, the
                            // last one wins. If none match, price and productId stay empty.
                            prices.forEach{
                                if (it.product_id.equals(pricesMapIds.get(mapItem.key), ignoreCase = true)){
                                    price = it.price ?: ""
                                    productId = it.product_id ?: ""
                                }
                            }
                            val benefitsJson: JsonArray<JsonObject>? = plansJson?.obj(mapItem.value)?.array("planBenefit")

                            val benefits = mutableListOf<PlanBenefit>()

                            // Every benefit must have fields.benefitTitle, fields.planBenefit and
                            // fields.positionNumber, or the !! throws.
                            benefitsJson?.forEach {
                                benefits.add(
                                    PlanBenefit(
                                        it.obj("fields")?.string("benefitTitle")!!,
                                        it.obj("fields")?.string("planBenefit")!!,
                                        it.obj("fields")?.int("positionNumber")!!
                                    )
                                )
                            }

                            // Benefits are shown in positionNumber order, not in the order the
                            // server sends them.
                            val orderedBenefits = benefits.sortedBy {
                                it.position
                            }

                            stories.add(SubscriptionPlan(id, name, buyButtonText, displayName, planDescription, planHeaderImage, null, orderedBenefits, productId, price))
                        }
                        // Plans are ordered by their price text.
                        val orderedPlans = stories.sortedBy {
                            it.price
                        }

                        deferred.resolve(orderedPlans)

                    } else {
                        // The rejection message embeds the Response's toString so the status is
                        // visible in logs.
                        deferred.reject(IOException("Error on Response + " + response))
                    }
                }
            })
            return deferred.promise
        }
    }

    var subscriptionId: String = ""
        private set

    var status: String = ""
        private set

    var isActive: Boolean = false
        private set

    var pritatecJWT: String = ""
        private set

    var level: Subscription.Level = Subscription.Level.Free
        private set

    var currentPeriodBegin: Date? = null
        private set

    var currentPeriodEnd: Date? = null
        private set

    var planId: String = ""
        private set

    var plansResult: NYAPlansResult? = null
    /**
     * The checks run in order, so the first substring match wins, ignoring case. For example,
     * "NYA-UNLIMITED-YEARLY-PATRON" gives the patron name, while "NYA-UNLIMITED-YEARLY" matches
     * none and falls to the classic yearly name.
     */
    val accountPageName:String
        get() {
            return if (planId.contains("PATRON", true)) {
                "NYA PATRON YEARLY"
            } else if (planId.contains("RUST",true)){
                "NYA RUST YEARLY"
            } else if( planId.contains("FREE", true)) {
                "NYA FREE"
            } else if ( planId.contains("MONTHLY", true)) {
                "NYA CLASSIC MONTHLY"
            }
            else "NYA CLASSIC YEARLY"
        }

    /**
     * Depends only on the period dates, not on isActive or status. Both bounds are inclusive, and
     * either date being null counts as not subscribed.
     */
    fun isSubscribed() : Boolean {
        val begin = currentPeriodBegin
        val end = currentPeriodEnd
        return if (begin != null && end != null) {
            val now = Date()
            now.compareTo(begin) >= 0 && now.compareTo(end) <= 0
        } else false
    }

    /**
     * Free plans never count as canceled, whatever the status string says.
     */
    fun isSubscriptionCanceled():Boolean {
        return (level == Subscription.Level.Yearly || level == Subscription.Level.Monthly) && status.equals("CANCELED", true)
    }

    /**
     * Uses the application context so the instance does not hold on to an Activity. It must be
     * declared before the init block: property initializers and init run in source order, and
     * read() would otherwise use an uninitialized field.
     */
    private val subscriptionPreferences: SharedPreferences = context.applicationContext.getSharedPreferences("Subscriptions", Context.MODE_PRIVATE)

    init {
        read()
    }

    /**
     * Level is not written because read() rebuilds it from planId. apply() saves asynchronously,
     * but the in-memory preferences and listeners see the change at once.
     */
    fun write() {
        val editor = subscriptionPreferences.edit()
        val converter = DateConverter()

        editor.putString(Keys.Id.key, subscriptionId)
        editor.putString(Keys.Status.key, status)
        editor.putBoolean(Keys.IsActive.key, isActive)
        editor.putString(Keys.PritatecJWT.key, pritatecJWT)
        editor.putString(Keys.CurrentPeriodStart.key, converter.toString(currentPeriodBegin))
        editor.putString(Keys.CurrentPeriodEnd.key, converter.toString(currentPeriodEnd))
        editor.putString(Keys.PlanId.key, planId)

        editor.apply()
    }

    /**
     * Missing entries give empty strings, false or whatever DateConverter returns for "". An
     * instance that was never written therefore reads back as Free.
     */
    fun read() {
        val converter = DateConverter()

        planId = subscriptionPreferences.getString(Keys.PlanId.key, "") ?: ""
        subscriptionId = subscriptionPreferences.getString(Keys.Id.key, "") ?: ""
        status = subscriptionPreferences.getString(Keys.Status.key, "") ?: ""
        isActive = subscriptionPreferences.getBoolean(Keys.IsActive.key, false)
        pritatecJWT = subscriptionPreferences.getString(Keys.PritatecJWT.key, "") ?: ""
        level = Subscription.Level.fromSubscriptionString(planId)

        currentPeriodEnd = converter.toDate(subscriptionPreferences.getString(Keys.CurrentPeriodEnd.key, ""))
        currentPeriodBegin = converter.toDate(subscriptionPreferences.getString(Keys.CurrentPeriodStart.key, ""))
    }

    /**
     * Clears the fields and also persists the cleared state, so registered observers are notified.
     */
    fun reset() {
        subscriptionId = ""
        status = ""
        isActive = false
        pritatecJWT = ""
        level = Subscription.Level.Free
        currentPeriodBegin = null
        currentPeriodEnd = null
        planId = ""

        write()
    }

    /**
     * SharedPreferences keeps listeners only weakly, so the caller must hold a strong reference to
     * the observer for as long as it should receive changes.
     */
    fun registerChangeObserver(observer: SharedPreferences.OnSharedPreferenceChangeListener) {
        subscriptionPreferences.registerOnSharedPreferenceChangeListener(observer)
    }

    fun unregisterChangeObserver(observer: SharedPreferences.OnSharedPreferenceChangeListener) {
        subscriptionPreferences.unregisterOnSharedPreferenceChangeListener(observer)
    }

    override fun toString()
        = "Sub ID: $subscriptionId, Status: $status, IS ACTIVE: $isActive, LEVEL: $level, PLANID: $planId"

}
