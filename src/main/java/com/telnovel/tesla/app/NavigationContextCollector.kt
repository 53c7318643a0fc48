package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector

internal class NavigationContextCollector(private val viewModel: MainViewModel) : FlowCollector<Triple<Boolean, String?, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, String?, Boolean>) {
        val (applicationForeground, currentNavigationSession, backgroundFollowActive) = value
        // With no repository the context is dropped, not held for later delivery.
        viewModel.otherVehicleDrivingRepository?.setNavigationContext(
            applicationForeground,
            currentNavigationSession,
            backgroundFollowActive,
        )
    }
}
