/*
 * Wraps the held MainViewModel's checkAutomaticDashboardEntry as a two-argument function. The
 * DashboardRun and HomeDashboardEntryCheckpoint pass through in the same order, and its Boolean
 * comes back unchanged.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.HomeDashboardEntryCheckpoint
import com.telnovel.tesla.app.MainViewModel

internal class CheckAutomaticDashboardEntryReference(private val target: MainViewModel) :
    (AppRoute.DashboardRun, HomeDashboardEntryCheckpoint) -> Boolean {
        override fun invoke(p1: AppRoute.DashboardRun, p2: HomeDashboardEntryCheckpoint): Boolean =
            target.checkAutomaticDashboardEntry(p1, p2)
    }
