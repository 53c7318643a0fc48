/*
 * Function object that passes a DashboardRun to the held MainViewModel's exitDashboard and returns
 * its Boolean unchanged.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.MainViewModel

internal class ExitDashboardReference(private val target: MainViewModel) :
    (AppRoute.DashboardRun) -> Boolean {
        override fun invoke(p1: AppRoute.DashboardRun): Boolean = target.exitDashboard(p1)
    }
