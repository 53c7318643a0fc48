/*
 * Function object over a DashboardRun that calls the held MainViewModel's
 * automaticDashboardEntryReverse and returns its nullable Boolean unchanged, null included.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.MainViewModel

internal class AutomaticDashboardEntryReverseReference(private val target: MainViewModel) :
    (AppRoute.DashboardRun) -> Boolean? {
        override fun invoke(p1: AppRoute.DashboardRun): Boolean? = target.automaticDashboardEntryReverse(p1)
    }
