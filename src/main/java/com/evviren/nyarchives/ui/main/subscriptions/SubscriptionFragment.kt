package com.evviren.nyarchives.ui.main.subscriptions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evviren.nyarchives.R
import com.evviren.nyarchives.contentful.Contentful
import com.evviren.nyarchives.data.subscription.Subscription
import com.evviren.nyarchives.ui.NYStyledToolbar
import com.evviren.nyarchives.ui.ToolbarStyle

import nl.komponents.kovenant.ui.successUi

import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/**
 * The subscription plans, side by side: each card with its price, every benefit (checked when the
 * plan has it) and a button to buy the plan, or to manage the one the account holds.
 */
class SubscriptionFragment : Fragment(), NYStyledToolbar, KoinComponent {

    /** What a plan card's button does. */
    interface OnClickSubscribeButton {
        fun onClickButton()
    }

    override val toolbarStyle: ToolbarStyle
        get() = ToolbarStyle.clearToolbarWithTitle(R.string.menu_subscriptions, isRoot = true)

    private val subscription: Subscription = get()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.subscription_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProviders.of(this).get(SubscriptionViewModel::class.java)
        val adapter = SubscriptionPlansAdapter(listOf(), resources.configuration.screenWidthDp.toFloat(), get(),
            OnClickSubscribe(), get(), subscription)
        view.findViewById<RecyclerView>(R.id.subscription_plans).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            this.adapter = adapter
        }
        viewModel.plans.observe(viewLifecycleOwner, Observer { adapter.items = it })
        viewModel.allBenefits.observe(viewLifecycleOwner, PlanBenefitsObserver)
        viewModel.refresh()
    }

    /**
     * Plans are bought and managed with the account, outside the app. The button asks the servers
     * for the account's subscription again, as a refresh does, and the cards show what comes back.
     */
    inner class OnClickSubscribe : OnClickSubscribeButton {
        override fun onClickButton() {
            Contentful().getSubScriptions(requireContext().applicationContext) successUi {
                it.write()
                subscription.read()
                view?.findViewById<RecyclerView>(R.id.subscription_plans)?.adapter?.notifyDataSetChanged()
            }
        }
    }
}
