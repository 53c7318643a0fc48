package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector

internal class VehicleSettingsReset(
    private val viewModel: MainViewModel,
) : FlowCollector<Long> {
                /**
                 * The emitted value is ignored. Each emission resets vehicle-settings ownership,
                 * and mounted history is cleared only when selectOwner returns true.
                 */
                override suspend fun emit(value: Long) {
                    if (viewModel.tripPeriodSnapshots.selectOwner(viewModel.tripPeriodOwner(includeRetired = true))) {
                        viewModel.clearMountedTripHistory()
                    }
                    viewModel.vehicleSettingsOwner = null
                    viewModel.vehicleSettingsCheckedOwner = null
                    viewModel.pendingVehicleSettingsTripRead = null
                    viewModel.vehicleSettingsRepository?.clearAuthorization()
                    // Authorization is cleared first, so this reconcile runs after
                    // clearAuthorization on the current account state.
                    viewModel.reconcileVehicleSettingsAuthorization(viewModel.accountRepository.state.value)
                    viewModel.reconcileOfflineWidgetTrips()
                }
            }
