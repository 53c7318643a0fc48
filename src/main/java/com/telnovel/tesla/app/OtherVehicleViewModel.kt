/*
 * Merges the OBD repository's state with this screen's own selection into one UI state for the
 * other-brand root screen. The private Local snapshot lives in a MutableStateFlow, and each public
 * method copies it with one field changed and, where needed, calls into the repository. combine
 * rebuilds the UI state whenever either flow emits. A FAILED phase shows as Failure until retry
 * marks it acknowledged, and opening settings clears that mark again. In the settings flow, a
 * device is picked, then authorize connects it and closes settings.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telnovel.tesla.data.obd.ObdDevice
import com.telnovel.tesla.data.obd.ObdPhase
import com.telnovel.tesla.data.obd.ObdRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Opening any step other than TOKEN_SETUP starts a scan, and closing the scanner returns to ENTRY
 * instead of closing settings.
 */
internal enum class OtherVehicleSettingsStep { ENTRY, TOKEN_SETUP, SCANNER }

internal object OtherVehicleDashboardAgent {
    const val RUN_ID = "navigation-dashboard"
}

/** The tab state of the app surface hosting the other-brand screens, when there is one. */
internal val LocalAppSurfaceDestination = compositionLocalOf<MutableState<AppDestination>?> { null }

/**
 * Loading is only the initial value of uiState, held until combine first emits.
 */
internal sealed interface OtherVehicleUiState {
    data object Loading : OtherVehicleUiState

    data class Failure(val title: String, val description: String) : OtherVehicleUiState

    /**
     * activeDevice is non-null only while the phase is READING. activeSettingsDevice prefers the
     * device picked in settings over the repository's selected device.
     */
    data class Ready(
        val selectedAppDestination: AppDestination,
        val displayDestination: AppDestination,
        val authorizedDevices: List<ObdDevice>,
        val activeDevice: ObdDevice?,
        val activeSettingsDevice: ObdDevice?,
        val settingsRequest: OtherVehicleSettingsStep?,
        val phase: ObdPhase,
    ) : OtherVehicleUiState
}

/**
 * Tabs and OBD adapter settings of the other-brand root screen. Devices, connection and failures
 * come from the OBD repository; the rest is this screen's own selection.
 */
internal class OtherVehicleViewModel(private val obd: ObdRepository) : ViewModel() {
    /**
     * selected mirrors the host surface's tab, while display is the tab actually shown. Both start
     * at HOME, and failureAcknowledged starts false so a first failure is shown.
     */
    private data class Local(
        val selected: AppDestination = AppDestination.HOME,
        val display: AppDestination = AppDestination.HOME,
        val settingsDevice: ObdDevice? = null,
        val settings: OtherVehicleSettingsStep? = null,
        val failureAcknowledged: Boolean = false,
    )

    private val local = MutableStateFlow(Local())

    /**
     * Example: a FAILED phase with failureAcknowledged false yields Failure, with statusCode as
     * its description. After retry sets the flag, the same FAILED state yields Ready with phase
     * FAILED. Eagerly starts collecting at construction and keeps collecting while viewModelScope
     * lives.
     */
    val uiState: StateFlow<OtherVehicleUiState> = combine(obd.state, local) { obdState, screen ->
        if (obdState.phase == ObdPhase.FAILED && !screen.failureAcknowledged) {
            OtherVehicleUiState.Failure("OBD 连接失败", obdState.statusCode)
        } else {
            OtherVehicleUiState.Ready(
                selectedAppDestination = screen.selected,
                displayDestination = screen.display,
                authorizedDevices = obdState.devices,
                activeDevice = obdState.selectedDevice?.takeIf { obdState.phase == ObdPhase.READING },
                activeSettingsDevice = screen.settingsDevice ?: obdState.selectedDevice,
                settingsRequest = screen.settings,
                phase = obdState.phase,
            )
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, OtherVehicleUiState.Loading)

    /**
     * Writes the host surface's tab state as well as both local fields, so the host and this
     * screen agree on the tab.
     */
    fun selectDestination(surface: MutableState<AppDestination>, destination: AppDestination) {
        surface.value = destination
        local.value = local.value.copy(selected = destination, display = destination)
    }

    /**
     * Changes only the shown tab; the host surface and the selected field keep their values.
     */
    fun selectDestination(destination: AppDestination) {
        local.value = local.value.copy(display = destination)
    }

    fun retry() {
        // Set before asking the repository to reconnect, so the Failure screen gives way at once,
        // before any new phase arrives.
        local.value = local.value.copy(failureAcknowledged = true)
        obd.restoreConnectionWhenActive()
    }

    fun openSettings(step: OtherVehicleSettingsStep) {
        // Clearing the acknowledgement means a FAILED phase reached from settings shows as Failure
        // again.
        local.value = local.value.copy(settings = step, failureAcknowledged = false)
        if (step != OtherVehicleSettingsStep.TOKEN_SETUP) obd.startScan()
    }

    fun dismissSettings() {
        // Only the step is cleared; settingsDevice keeps the last pick for the next time settings
        // open.
        local.value = local.value.copy(settings = null)
        obd.leaveSettings()
    }

    fun selectAuthorizedDevice(device: ObdDevice?) {
        local.value = local.value.copy(settingsDevice = device)
    }

    fun authorize() {
        // Only a device picked in settings counts here, not the repository's selected device that
        // activeSettingsDevice falls back to. With no pick, nothing connects and settings stay
        // open.
        val device = local.value.settingsDevice ?: return
        obd.connectDevice(device)
        // The connect request goes out before dismissSettings, which then also calls leaveSettings
        // on the repository.
        dismissSettings()
    }

    fun openScanner() = openSettings(OtherVehicleSettingsStep.SCANNER)

    fun closeScanner() {
        // The scan is stopped on the repository, and settings fall back to ENTRY rather than
        // closing.
        obd.stop()
        local.value = local.value.copy(settings = OtherVehicleSettingsStep.ENTRY)
    }

    fun authorizeScanResult(device: ObdDevice) {
        // The device is stored first because authorize reads it from the local state, not from a
        // parameter.
        selectAuthorizedDevice(device)
        authorize()
    }
}
