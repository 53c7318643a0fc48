/*
 * Binds openDashboardForFleetGear on the held MainViewModel as a three-argument function. The run,
 * the account snapshot and the fleet gear observation pass through in the same order, and its
 * Boolean comes back unchanged.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.FleetGearObservation

internal class OpenDashboardForFleetGearReference(private val target: MainViewModel) :
    (AppRoute.DashboardRun, AccountSnapshot, FleetGearObservation) -> Boolean {
        override fun invoke(p1: AppRoute.DashboardRun, p2: AccountSnapshot, p3: FleetGearObservation): Boolean =
            target.openDashboardForFleetGear(p1, p2, p3)
    }
