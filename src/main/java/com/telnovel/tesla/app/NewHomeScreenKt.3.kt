package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.maodouNumberVisualTransformation
import java.util.Locale

internal fun onBatteryCardClick(
    hasPrivacyAgreed: Boolean,
    isMembershipActive: Boolean,
    uiState: AppUiState,
    lifecycle: Lifecycle,
    isTrialExpired: Boolean,
    onNavigate: (Any) -> Unit,
    activeControlOwner: HomeControlOwner?,
    hapticFeedback: HapticFeedback,
    capacityValue: MutableState<String>,
    capacityError: MutableState<String?>,
    showCapacityDialog: MutableState<Boolean>,
) {
    // Any failed check ignores the click with no feedback, so nothing opens while an account
    // switch or disconnect is running or the screen is not resumed.
    if (
        hasPrivacyAgreed &&
        isMembershipActive &&
        uiState.accountSwitchingVin == null &&
        !uiState.accountDisconnecting &&
        lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    ) {
        // An expired trial wins over a missing vehicle, so the user reaches membership before
        // vehicle management.
        if (isTrialExpired) {
            onNavigate(AppRoute.Membership)
        } else if (activeControlOwner == null) {
            onNavigate(AppRoute.VehicleManagement)
        } else {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            // Only prefill from a battery status that belongs to the selected vehicle.
            val batteryStatus = uiState.homeCards.batteryStatus
                ?.takeIf { status -> status.vin.equals(activeControlOwner.vin, ignoreCase = true) }
            // A missing status, a status for another VIN or a missing value leaves the field
            // empty.
            val referenceCapacity = batteryStatus?.derivedDouble("referenceCapacityKwh")
            capacityValue.value = referenceCapacity?.let {
                // Locale.ROOT keeps "." as the decimal separator in every locale, e.g. 75.04
                // becomes "75.0".
                String.format(Locale.ROOT, "%.1f", it)
            }.orEmpty()
            // Clears an error left over from the last time the dialog was open.
            capacityError.value = null
            showCapacityDialog.value = true
        }
    }
}

internal fun onBatteryErrorClick(
    isTrialExpired: Boolean,
    onNavigate: (Any) -> Unit,
    hasActiveControlOwner: Boolean,
    uiState: AppUiState,
    onRetryBattery: () -> Unit,
) {
    if (isTrialExpired) {
        onNavigate(AppRoute.Membership)
    } else if (!hasActiveControlOwner) {
        onNavigate(AppRoute.VehicleManagement)
    } else if (uiState.homeCards.batteryError != null) {
        onRetryBattery()
    }
}

internal fun onPriceDismissClick(
    pendingDismissSessionId: Long?,
    showPriceDialog: MutableState<Boolean>,
    pendingPriceSessionId: MutableState<Long?>,
    onNotificationAction: (Any) -> Unit,
) {
    // The dialog closes and the pending session is cleared even when there is no session to
    // dismiss.
    showPriceDialog.value = false
    pendingPriceSessionId.value = null
    if (pendingDismissSessionId != null) {
        onNotificationAction(HomeChargingNotificationAction.DismissPrice(pendingDismissSessionId))
    }
}

internal fun onPriceSaveClick(
    priceSessionId: Long?,
    updatePendingChargingPricePreview: (String?, Double) -> Unit,
    record: ChargingEvent,
    onNotificationAction: (Any) -> Boolean,
    pendingPriceSessionId: MutableState<Long?>,
    priceValue: Double,
) {
    // With no session, only the preview for this record's event changes. A rejected save clears
    // the pending session and dismisses its price prompt.
    if (priceSessionId == null) {
        updatePendingChargingPricePreview(record.eventId, priceValue)
    } else if (!onNotificationAction(
            HomeChargingNotificationAction.SavePrice(priceSessionId, priceValue),
        )
    ) {
        pendingPriceSessionId.value = null
        onNotificationAction(HomeChargingNotificationAction.DismissPrice(priceSessionId))
    }
}

private fun dismissPriceDialog(showPriceDialog: MutableState<Boolean>) {
    showPriceDialog.value = false
}

@Composable
private fun PriceDialogConfirmButton(showPriceDialog: MutableState<Boolean>) {
    val dismiss = remember(showPriceDialog) { { showPriceDialog.value = false } }
    TextButton(onClick = dismiss) { Text("知道了") }
}

@Composable
private fun CapacityCancelButton(showCapacityDialog: MutableState<Boolean>) {
    val dismiss = remember(showCapacityDialog) { { showCapacityDialog.value = false } }
    TextButton(onClick = dismiss) { Text("取消") }
}

@Composable
private fun CapacityInputSection(
    capacityValue: MutableState<String>,
    capacityError: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        MaodouText("设置这辆车的出厂参考容量（kWh），保存后将用于计算电池健康度。")
        val updateValue = remember(capacityValue, capacityError) {
            { value: String ->
                capacityValue.value = value
                // Typing clears the error so the field leaves its error state right away.
                capacityError.value = null
            }
        }
        OutlinedTextField(
            value = capacityValue.value,
            onValueChange = updateValue,
            label = { Text("参考容量 kWh") },
            singleLine = true,
            isError = capacityError.value != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            visualTransformation = maodouNumberVisualTransformation,
        )
        capacityError.value?.let {
            MaodouText(
                text = it,
                color = Color(0xFFFF8A80),
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun CapacitySaveButton(
    showCapacityDialog: MutableState<Boolean>,
    lifecycle: Lifecycle,
    capacityValue: MutableState<String>,
    capacityError: MutableState<String?>,
    onViewAction: (Any) -> Unit,
    activeControlOwner: HomeControlOwner,
) {
    // Keyed on every captured value, so the lambda never saves for an owner that is no longer
    // current.
    val save = remember(
        showCapacityDialog,
        lifecycle,
        capacityValue,
        capacityError,
        onViewAction,
        activeControlOwner,
    ) {
        {
            // Ignores taps after the dialog has closed or while the screen is not resumed, so one
            // dialog sends at most one request.
            if (showCapacityDialog.value && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                val nominalCapacity = parseHomeBatteryCapacity(capacityValue.value)
                // On an unparseable value the dialog stays open and shows the error under the
                // field.
                if (nominalCapacity == null) {
                    capacityError.value = "请输入大于0且不超过300的容量"
                } else {
                    // The dialog closes before the request is sent, so a second tap fails the
                    // check above.
                    showCapacityDialog.value = false
                    onViewAction(
                        HomeBatteryCapacityRequest(
                            owner = activeControlOwner,
                            nominalCapacityKwh = nominalCapacity,
                        ),
                    )
                }
            }
        }
    }
    TextButton(onClick = save) { Text("保存") }
}

private fun closeCapacityInput(showCapacityDialog: MutableState<Boolean>) {
    showCapacityDialog.value = false
}

private fun closeBatteryDialog(showBatteryDialog: MutableState<Boolean>) {
    showBatteryDialog.value = false
}

@Composable
private fun BatteryDialogCloseButton(showBatteryDialog: MutableState<Boolean>) {
    val close = remember(showBatteryDialog) { { showBatteryDialog.value = false } }
    TextButton(onClick = close) { Text("关闭") }
}
