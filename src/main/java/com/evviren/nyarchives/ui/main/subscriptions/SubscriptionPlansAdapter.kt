/*
 * Shows each subscription plan as a card in a RecyclerView, and gives the last card its own
 * layout. Binding fills in the title, description and price, and loads the header image through
 * Glide. It sets the subscribe button's label by comparing the plan with the second word of the
 * user's account page name. It then reads the plan's benefit ids from the database and adds one
 * row for every known benefit, checked or greyed. All button clicks go to the single callback
 * passed in.
 */
package com.evviren.nyarchives.ui.main.subscriptions

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.Asset
import com.evviren.nyarchives.data.Plan
import com.evviren.nyarchives.data.PlanBenefit
import com.evviren.nyarchives.data.subscription.Subscription
import com.evviren.nyarchives.database.NYDatabase
import com.evviren.nyarchives.utils.DisplayUtils

class SubscriptionPlansAdapter(list: List<Plan>, val screenWidth: Float, val displayUtils: DisplayUtils, val onClickSubscribeButton: SubscriptionFragment.OnClickSubscribeButton, val database: NYDatabase, val subscription: Subscription) :
    RecyclerView.Adapter<SubscriptionPlansAdapter.ViewHolder>() {

    /**
     * Replacing the list redraws every card, because notifyDataSetChanged reports no finer change.
     */
    var items: List<Plan> = list
        set(items) {
            field = items
            notifyDataSetChanged()
        }

    /**
     * Only the final position gets type 1, which onCreateViewHolder maps to the separate last-item
     * layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == items.size - 1) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutId =
            if (viewType == 1) R.layout.subscription_plan_item_last else R.layout.subscription_plan_item
        val inflatedView =
            LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        val holder = ViewHolder(inflatedView)
        holder.run {
            val layoutParams = itemView.layoutParams
            // The width is passed through convertDpToPixels, so screenWidth is treated as dp; for
            // example, 400 becomes 340 dp before conversion.
            val width = screenWidth * 0.85f
            layoutParams.width = displayUtils.convertDpToPixels(width)
            itemView.layoutParams = layoutParams
        }
        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        with(holder.itemView) {
            val image = findViewById<ImageView>(R.id.headerImage)
            val benefitView = findViewById<LinearLayout>(R.id.benefit_view)
            findViewById<TextView>(R.id.planTitle).apply {
                text = item.displayName
            }
            findViewById<TextView>(R.id.description).apply {
                text = item.planDescription
            }
            findViewById<TextView>(R.id.yearly_price).apply {
                text = "$${Plan.getPrice(item.planType)}"
            }
            findViewById<Button>(R.id.subscribe_button).apply {
                val buttonText = getTextToShow(
                    item.displayName,
                    subscription.accountPageName,
                    item.buyButtonText
                )
                text = buttonText
                // A label equal to the plan name means the plan ranks at or below the current one,
                // so the button is hidden.
                if (buttonText.equals(item.displayName)) {
                    visibility = View.INVISIBLE
                }
                val requestOptions = RequestOptions().centerCrop()
                // A missing header id is looked up as an empty string, and nothing is loaded when
                // no asset matches.
                val imageAsset = Asset.withContentfulId(item.planHeaderImageId ?: "")
                if (imageAsset != null) {
                    Glide.with(holder.itemView.context)
                        .load(imageAsset.url)
                        .apply(requestOptions)
                        .into(image)
                }
                // The callback gets no plan argument, so every card's button triggers the same
                // action.
                setOnClickListener {
                    onClickSubscribeButton.onClickButton()
                }

                // Highlight the title for Unlimited and Classic plans
                if (item.planType == Plan.PlanType.Unlimited || item.planType == Plan.PlanType.Classic) {
                    with(holder.itemView.findViewById<TextView>(R.id.planTitle)) {
                        setTextColor(holder.itemView.context.resources.getColor(R.color.chart_text))
                    }
                }
            }
            // Benefits of plan.
            val database = database.readableDatabase
            // Benefit ids are read from the database on every bind; the result is null when the
            // lookup returns nothing.
            val benefitsForPlan =
                Plan.getPlanBenefitsForId(database, item.contentfulId)?.map { it ->
                    it.contentfulId
                }
            displayBenefits(benefitsForPlan, benefitView, holder)
        }
    }

    private fun displayBenefits(
        planBenefitList: List<String>?,
        benefitView: LinearLayout,
        holder: ViewHolder
    ) {
        val allBenefits = PlanBenefit.allBenefits
        // A recycled card still holds the rows of the plan it showed before.
        benefitView.removeAllViews()
        // Every card lists all benefits in the same order, and only the checkmark and text colour
        // differ between plans.
        for (benefit in allBenefits) {
            // When the plan's list is null, hasIt is null: the checkmark is hidden, but the text
            // is not greyed, because that needs hasIt == false.
            val hasIt = planBenefitList?.contains(benefit.contentfulId)
            val view = LayoutInflater.from(holder.itemView.context)
                .inflate(R.layout.subscription_benefit_item_layout, benefitView, false)
            view?.let {
                // INVISIBLE, rather than GONE, keeps the checkmark's space so that row text stays
                // aligned.
                val visibility = if (hasIt == true) View.VISIBLE else View.INVISIBLE
                view.findViewById<TextView>(R.id.description_text).apply {
                    text = benefit.planBenefit
                    if (hasIt == false) {
                        // Context.getColor exists only from API 23, so older versions go through
                        // ContextCompat.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            setTextColor(context.getColor(R.color.light_gray))
                        } else {
                            setTextColor(ContextCompat.getColor(context, R.color.light_gray))
                        }
                    }
                }
                view.findViewById<ImageView>(R.id.checkmark).visibility = visibility
                benefitView.addView(view)
            }
        }
    }

    /**
     * The second space-separated word of actualSub is the current plan. A match returns MANAGE; a
     * higher-ranked plan returns buyText; otherwise the plan name is returned. For example, with
     * "X RUST", PATRON gives buyText and CLASSIC gives CLASSIC. Fewer than two words gives
     * buyText.
     */
    private fun getTextToShow(displayText: String?, actualSub: String, buyText: String?): String? {
        return if (actualSub.split(" ").size >= 2)
            actualSub.split(" ")[1].let {
                return if (it == displayText) "MANAGE" else {
                    val subsLevel = getSubscriptionLevel(it)
                    return if (getSubscriptionLevel(displayText) > subsLevel) {
                        buyText
                    } else {
                        displayText
                    }
                }
            }
        else buyText
    }

    /**
     * Ranks PATRON 3, RUST 2 and CLASSIC 1 by exact, case-sensitive match. Null or any other name
     * ranks 0, so such a plan never outranks the current one.
     */
    private fun getSubscriptionLevel(subsName: String?): Int {
        return if (subsName == "PATRON") {
            3
        } else if (subsName == "RUST") {
            2
        } else if (subsName == "CLASSIC") {
            1
        } else 0
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
