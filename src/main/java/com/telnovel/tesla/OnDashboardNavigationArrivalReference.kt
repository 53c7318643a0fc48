/*
 * Forwards a DashboardRun and a String, in that order, to the held MainViewModel's
 * onDashboardNavigationArrival and returns nothing.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.MainViewModel

internal class OnDashboardNavigationArrivalReference(private val target: MainViewModel) :
    (AppRoute.DashboardRun, String) -> Unit {
        override fun invoke(p1: AppRoute.DashboardRun, p2: String) {
            target.onDashboardNavigationArrival(p1, p2)
        }
    }
