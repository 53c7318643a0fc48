package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.parity.IosTextField

/**
 * Dialog for entering a charge's total cost and unit price in SEK. At least one of the two must be
 * given before a save is sent.
 */
@Composable
private fun ChargingPriceEditor(
    event: ChargingEvent,
    saveState: ChargingPriceSaveState,
    saveError: String?,
    onDismiss: () -> Unit,
    onSave: (electricityUnitPrice: Double?, totalCost: Double?) -> Unit,
) {
    // Keyed on the stored price as well as the event, so the field reloads when that value changes
    // but keeps typed text across configuration changes.
    var electricityUnitPriceText by rememberSaveable(event.eventId, event.electricityUnitPrice) {
        mutableStateOf(event.electricityUnitPrice?.toEditableNumber().orEmpty())
    }
    var totalCostText by rememberSaveable(event.eventId, event.totalCost) {
        mutableStateOf(event.totalCost?.toEditableNumber().orEmpty())
    }
    // Keyed only on the event. Gates the save error, so an error left from an earlier attempt
    // stays hidden until Save is pressed in this dialog.
    var saveRequested by rememberSaveable(event.eventId) { mutableStateOf(false) }
    var validationError by rememberSaveable(event.eventId) { mutableStateOf<String?>(null) }
    val isSaving = saveState == ChargingPriceSaveState.SAVING

    IosAlertDialog(
        onDismissRequest = {
            // The dialog cannot be dismissed while a save is running
            if (!isSaving) {
                onDismiss()
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val totalCost = totalCostText.trim().replace(',', '.')
                        .takeIf { it.isNotEmpty() }?.toDoubleOrNull()
                    val unitPrice = electricityUnitPriceText.trim().replace(',', '.')
                        .takeIf { it.isNotEmpty() }?.toDoubleOrNull()
                    if (totalCost == null && unitPrice == null) {
                        // Commas are read as dots ("12,5" becomes 12.5). Text that still fails to
                        // parse counts as empty, so two unreadable fields also land here.
                        validationError = "请输入总费用或电价"
                    } else {
                        validationError = null
                        saveRequested = true
                        // Either argument may be null. Only the field that parsed is passed as a
                        // number.
                        onSave(unitPrice, totalCost)
                    }
                },
                enabled = !isSaving,
            ) {
                Text(text = if (isSaving) "保存中…" else "保存")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isSaving,
            ) {
                Text(text = "取消")
            }
        },
        title = {
            Text(text = "编辑充电费用")
        },
        text = {
            Column {
                // Every edit clears the validation message.
                IosTextField(
                    value = totalCostText,
                    onValueChange = { newValue ->
                        validationError = null
                        totalCostText = newValue
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = "总费用 SEK",
                    placeholder = "请输入充电总费用",
                    enabled = !isSaving,
                    decimal = true,
                )
                Spacer(modifier = Modifier.height(10.dp))
                IosTextField(
                    value = electricityUnitPriceText,
                    onValueChange = { newValue ->
                        validationError = null
                        electricityUnitPriceText = newValue
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = "电价 SEK/kWh",
                    placeholder = "请输入单价",
                    enabled = !isSaving,
                    decimal = true,
                )
                // A local validation error outranks the save error, and the save error is hidden
                // while a save is running.
                val errorText = validationError
                    ?: saveError?.takeIf { saveRequested && saveState != ChargingPriceSaveState.SAVING }
                errorText?.let { error ->
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = error,
                        color = LocalIosPalette.current.danger,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
    )
}
