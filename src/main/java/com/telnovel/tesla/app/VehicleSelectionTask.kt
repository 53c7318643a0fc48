/*
 * Selects a vehicle on the account by VIN and records the outcome as an analytics attempt. run
 * wraps selectVehicle, which checks canSelectTeslaVehicle both before and after forgetting any
 * cold selection, and then asks the account repository to select the VIN. The attempt is finished
 * exactly once: cancelled when a check fails, success or failed depending on the selected VIN
 * afterwards, and cancelled or failed when an exception is thrown. Finally, a scoped picker's
 * requested VIN is cleared whenever the account does not end on this VIN.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState
import java.util.concurrent.CancellationException

internal class VehicleSelectionTask(
    private val scopedPicker: PendingScopedVehiclePicker?,
    private val model: MainViewModel,
    private val vin: String,
) {
    suspend fun run() {
        val attempt = AnalyticsAttempt(
            "account_authorization",
            mapOf(
                "operation" to "vehicle_selection",
                "source" to "vehicle_manage",
            ),
        )
        try {
            val result = runCatching {
                selectVehicle(attempt)
            }
            // false means selectVehicle already finished the attempt as cancelled, so returning
            // here avoids a second finish.
            if (result.getOrNull() == false) return
            if (result.isSuccess) {
                attempt.finish(
                    if (currentSelectedVin() == vin) "success" else "failed",
                    "vehicle_selection",
                )
            }
            // runCatching also catches CancellationException, so a cancelled selection is recorded
            // here and then rethrown.
            result.exceptionOrNull()?.let { error ->
                attempt.finish(
                    if (error is CancellationException) "cancelled" else "failed",
                    "vehicle_selection",
                )
                if (error is CancellationException) throw error
            }
        } finally {
            // Both VINs are normalized before comparing. This runs after every outcome, including
            // cancellation, so a picker whose VIN was not applied is released.
            if (scopedPicker != null && normalizedVinOrNull(currentSelectedVin()) != normalizedVinOrNull(vin)) {
                scopedPicker.requestedVin = null
            }
        }
    }

    private suspend fun selectVehicle(attempt: AnalyticsAttempt): Boolean {
        if (!canSelectTeslaVehicle(scopedPicker, model, vin)) {
            attempt.finish("cancelled", "vehicle_selection")
            return false
        }
        // Only a switch to a different VIN forgets the cold selection; with no settings repository
        // the step is skipped.
        if (currentSelectedVin() != vin) {
            model.vehicleSettingsRepository?.forgetColdSelection()
        }
        // Checked again after forgetting, so a disconnect, VIN switch or picker change in between
        // cancels before anything is selected.
        if (!canSelectTeslaVehicle(scopedPicker, model, vin)) {
            attempt.finish("cancelled", "vehicle_selection")
            return false
        }
        model.accountRepository.selectVehicle(vin)
        return true
    }

    private fun currentSelectedVin(): String? {
        return model.accountRepository.state.value.accountSnapshotOrNull()?.account?.selectedVin
    }
}

/**
 * Requires a Ready account that is not disconnecting or switching and that lists the VIN. Without
 * a scoped picker that is enough. With one, the picker's route must be the very top route object,
 * its owner must match the owner derived from the current phone session, and its requested VIN
 * must equal this VIN after normalization.
 */
internal fun canSelectTeslaVehicle(scopedPicker: PendingScopedVehiclePicker?, model: MainViewModel, vin: String): Boolean {
    val state = model.accountRepository.state.value as? AccountRepositoryState.Ready ?: return false
    if (state.disconnecting || state.switchingVin != null || !state.value.containsVehicle(vin)) return false
    if (scopedPicker == null) return true
    val phone = PhoneAccountRuntime.current(model.getApplication()).repository.state.value
    // The session generation counts only while the phone is logged in; otherwise null is passed.
    val owner = state.value.account.vehiclePickerOwner(VehiclePickerPhoneSession(phone.userId, phone.sessionGeneration.takeIf { phone.loggedIn }))
    return model.routeStack.value.lastOrNull() === scopedPicker.route &&
        owner == scopedPicker.owner &&
        normalizedVinOrNull(scopedPicker.requestedVin) == normalizedVinOrNull(vin)
}
