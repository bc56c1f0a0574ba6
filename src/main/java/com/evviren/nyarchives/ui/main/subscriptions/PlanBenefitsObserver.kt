/*
 * Logs each plan-benefit list it observes to the debug log under a fixed tag.
 */
package com.evviren.nyarchives.ui.main.subscriptions

import android.util.Log

import androidx.lifecycle.Observer

import com.evviren.nyarchives.data.PlanBenefit

object PlanBenefitsObserver : Observer<List<PlanBenefit>> {
    override fun onChanged(t: List<PlanBenefit>?) {
        Log.d("!@#", t.toString())
    }
}
