/*
 * Pushes each combined navigation context into the drive recorder for the current server
 * environment. The collector unpacks the triple of foreground state, current navigation session
 * and background-follow flag, and hands them to setNavigationContext in that order.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.OtherVehicleDrivingRepository
import com.telnovel.tesla.data.OtherVehicleDrivingRuntime
import kotlinx.coroutines.flow.FlowCollector

/** The drive recorder of this server environment, the one the dashboard screens record into. */
internal val MainViewModel.otherVehicleDrivingRepository: OtherVehicleDrivingRepository?
    get() = OtherVehicleDrivingRuntime.repository(getApplication(), ApiServerSelection.environmentName(getApplication()))

internal class NavigationContextCollector(private val viewModel: MainViewModel) : FlowCollector<Triple<Boolean, String?, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, String?, Boolean>) {
        val (applicationForeground, currentNavigationSession, backgroundFollowActive) = value
        // When no recorder exists for this environment, the value is dropped without any call.
        viewModel.otherVehicleDrivingRepository?.setNavigationContext(
            applicationForeground,
            currentNavigationSession,
            backgroundFollowActive,
        )
    }
}
