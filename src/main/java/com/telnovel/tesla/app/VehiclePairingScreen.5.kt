package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.VehicleFactoryConfiguration
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.VehiclePairingState

@Composable
private fun PairingStatusPanel(
    title: String,
    detail: String,
    actionTitle: String? = null,
    onAction: () -> Unit = {},
    warning: Boolean = false,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .maodouGlassCard(RoundedCornerShape(14.dp))
            .background(if (warning) MaodouColors.danger.copy(alpha = 0.12f) else Color.Transparent)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        MaodouText(title, color = MaodouColors.primaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        MaodouText(detail, color = PairingSecondary, fontSize = 12.sp, lineHeight = 18.sp)
        // The action row is drawn only when actionTitle is non-null.
        actionTitle?.let {
            MaodouText(
                it,
                modifier = Modifier.clickable(onClick = onAction).padding(top = 6.dp, bottom = 2.dp),
                color = MaodouColors.linkText,
                fontSize = 14.sp,
            )
        }
    }
}

private val PairingSecondary: Color = MaodouColors.secondaryText

internal fun vehiclePairingPageState(
    state: VehiclePairingState,
    operationStarted: Boolean,
    vin: String?,
): VehiclePairingState {
    val connected = state as? VehiclePairingState.Connected
    return when {
        // A connection to a different VIN than the one on this page is shown as Idle, not as
        // connected.
        connected != null -> if (connected.vin == vin) state else VehiclePairingState.Idle
        state is VehiclePairingState.Unavailable -> state
        // Any other state stays hidden as Idle until this page starts an operation; Unavailable is
        // shown regardless.
        !operationStarted -> VehiclePairingState.Idle
        else -> state
    }
}

internal fun vehiclePairingPrimaryPresentation(
    state: VehiclePairingState,
    hasPairedKey: Boolean,
    accountReady: Boolean,
    bluetoothAvailability: BluetoothAvailability,
    workflowActionInFlight: Boolean,
): VehiclePairingPrimaryPresentation {
    val working = state.isBusy() || workflowActionInFlight
    val connected = state is VehiclePairingState.Connected
    // Branch order matters: Connected wins over an in-flight action, and an in-flight action wins
    // over the waiting states.
    val text = when {
        connected -> "\u5df2\u8fde\u63a5"
        workflowActionInFlight -> "\u8bf7\u7b49\u5f85\u2026"
        state is VehiclePairingState.WaitingForCardKey ||
            state is VehiclePairingState.WaitingForVehicleConfirmation -> "\u8bf7\u7ee7\u7eed\u7b2c2\u6b65"
        state is VehiclePairingState.Connecting ||
            state is VehiclePairingState.Confirming -> "\u8bf7\u7b49\u5f85\u2026"
        state is VehiclePairingState.Failed && !hasPairedKey -> "\u91cd\u65b0\u914d\u5bf9"
        state is VehiclePairingState.Failed -> "\u91cd\u65b0\u8fde\u63a5"
        else -> "\u8fde\u63a5\u8f66\u673a"
    }
    // A Failed state keeps the button enabled only when it is retryable.
    val enabled = accountReady &&
        bluetoothAvailability == BluetoothAvailability.READY &&
        !working &&
        !connected &&
        state !is VehiclePairingState.Unavailable &&
        (state !is VehiclePairingState.Failed || state.retryable)
    return VehiclePairingPrimaryPresentation(text, enabled, working)
}

// Returns 1 for Model 3 / Model Y builds older than the newer key placement, 0 otherwise.
internal fun preferredVehicleKeyPlacementPage(configuration: VehicleFactoryConfiguration?, vin: String?): Int {
    // A configuration whose VIN differs from the given one is ignored, and so is a null one; with
    // no car type, neither model matches and the result is 0.
    val normalizedType = configuration
        ?.takeIf { it.vin == vin }
        ?.carType
        .orEmpty()
        .lowercase()
        .filterNot { it == ' ' || it == '-' || it == '_' }
    val isModel3 = normalizedType.contains("model3") || normalizedType == "m3" || normalizedType == "3"
    val isModelY = normalizedType.contains("modely") || normalizedType == "my" || normalizedType == "y"
    if (!isModel3 && !isModelY) return 0
    val year = vehicleModelYear(vin) ?: return 0
    // && binds tighter than ||, so a Model 3 from 2024 gives 0, while a Model Y from 2024 gives 1.
    return if (isModel3 && year >= 2024 || isModelY && year >= 2025) 0 else 1
}

// Decodes the model year from the tenth VIN character.
internal fun vehicleModelYear(vin: String?): Int? = when {
    // The vin!! and index 9 rely on the canonical check passing first. Digits map past 2030, so
    // '1' gives 2031; unlisted characters give null.
    !vin.isCanonicalPairingVin() -> null
    else -> when (vin!![9].uppercaseChar()) {
        'H' -> 2017
        'J' -> 2018
        'K' -> 2019
        'L' -> 2020
        'M' -> 2021
        'N' -> 2022
        'P' -> 2023
        'R' -> 2024
        'S' -> 2025
        'T' -> 2026
        'V' -> 2027
        'W' -> 2028
        'X' -> 2029
        'Y' -> 2030
        in '1'..'9' -> 2030 + vin[9].digitToInt()
        else -> null
    }
}

internal fun usesEnglishVehicleGuideAsset(languageTag: String): Boolean =
    !languageTag.trim().lowercase().replace('_', '-').startsWith("zh")
