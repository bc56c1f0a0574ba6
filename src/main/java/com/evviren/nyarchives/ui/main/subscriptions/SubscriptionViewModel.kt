/*
 * Holds the plan and benefit lists as LiveData; refresh copies the current static lists from Plan
 * and PlanBenefit into them, notifying observers.
 */
package com.evviren.nyarchives.ui.main.subscriptions

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evviren.nyarchives.data.Plan
import com.evviren.nyarchives.data.PlanBenefit

class SubscriptionViewModel : ViewModel() {
    var plans: MutableLiveData<List<Plan>> = MutableLiveData()
    var allBenefits: MutableLiveData<List<PlanBenefit>> = MutableLiveData()

    fun refresh() {
        plans.value = Plan.plans
        allBenefits.value = PlanBenefit.allBenefits
    }
}
