/*
 * Ties vehicle settings to the phone session and the account. Each new session generation runs
 * VehicleSettingsReset, which clears cached settings owners and authorization and then reconciles
 * them again. reconcileVehicleSettingsOwner refreshes settings when a Ready account yields a new
 * owner on the active session.
 */
package com.telnovel.tesla.app

import androidx.lifecycle.viewModelScope
import com.telnovel.tesla.model.AccountRepositoryState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

internal class VehicleSettingsReset(
    private val viewModel: MainViewModel,
) : FlowCollector<Long> {
                override suspend fun emit(value: Long) {
                    // Mounted trip history is cleared only when selecting the owner, retired ones
                    // included, reports a change.
                    if (viewModel.tripPeriodSnapshots.selectOwner(viewModel.tripPeriodOwner(includeRetired = true))) {
                        viewModel.clearMountedTripHistory()
                    }
                    // With the owner set to null, reconcileVehicleSettingsOwner treats any
                    // non-null owner as new on its next call.
                    viewModel.vehicleSettingsOwner = null
                    viewModel.vehicleSettingsCheckedOwner = null
                    viewModel.pendingVehicleSettingsTripRead = null
                    viewModel.vehicleSettingsRepository?.clearAuthorization()
                    viewModel.reconcileVehicleSettingsAuthorization(viewModel.accountRepository.state.value)
                    viewModel.reconcileOfflineWidgetTrips()
                }
            }

/** A new settings owner refreshes the settings; the data center follows them once they apply to its session. */
internal fun MainViewModel.reconcileVehicleSettingsOwner(state: AccountRepositoryState) {
    val repository = vehicleSettingsRepository ?: return
    val owner = (state as? AccountRepositoryState.Ready)?.vehicleSettingsOwner(environmentName)
    if (owner == vehicleSettingsOwner) return
    vehicleSettingsOwner = owner
    // The owner is recorded before this session check. A later call with the same owner therefore
    // returns early even after its session becomes active.
    val session = owner?.session?.takeIf { it == activeVehicleSessionKey } ?: return
    val revision = vehicleSettingsRefreshRevision.incrementAndGet()
    viewModelScope.launch {
        // Non-cancellation failures are swallowed so the data-center key below still updates.
        // Cancellation is rethrown.
        runCatching { refreshVehicleSettingsAfterSessionRefresh(repository, session, owner, revision, refreshDataCenterAfter = true) }
            .onFailure { if (it is CancellationException) throw it }
        if (activeVehicleSessionKey == session) dataCenterVehicleSettingsSessionKey = session
    }
}

/** Each later phone session generation resets the vehicle settings owner. */
internal suspend fun MainViewModel.collectVehicleSettingsReset() {
    // distinctUntilChanged passes only generation changes. drop(1) skips the generation present
    // when collection starts, so only later sessions reset.
    SessionGenerationFlow(PhoneAccountRuntime.current(getApplication()).repository.state)
        .distinctUntilChanged()
        .drop(1)
        .collect(VehicleSettingsReset(this))
}
