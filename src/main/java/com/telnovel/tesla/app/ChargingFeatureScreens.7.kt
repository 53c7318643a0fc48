package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.maodouNumberVisualTransformation

/**
 * The caller owns every MutableState, so the body and confirm button share one copy of the input
 * and error.
 */
@Composable
internal fun PriceEditorBody(
    isLocked: Boolean,
    unitPriceText: MutableState<String>,
    totalCostText: MutableState<String>,
    totalMode: MutableState<Boolean>,
    priceError: MutableState<String?>,
    saveState: ChargingPriceSaveState,
    prefsError: String?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        MaodouText(
            text = if (totalMode.value) {
                "直接设置本次总费用，可输入 0。"
            } else {
                "按每 kWh 电价计算费用，电价必须大于 0 且不超过 100 元。"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each mode button is disabled while its mode is active, so the disabled one marks the
            // current mode. Switching clears any stale validation error.
            OutlinedButton(
                onClick = {
                    totalMode.value = false
                    priceError.value = null
                },
                enabled = !isLocked && totalMode.value,
                modifier = Modifier.weight(1f),
            ) { MaodouText("按每度电价计费") }
            OutlinedButton(
                onClick = {
                    totalMode.value = true
                    priceError.value = null
                },
                enabled = !isLocked && !totalMode.value,
                modifier = Modifier.weight(1f),
            ) { MaodouText("直接设置总费用") }
        }
        // Only the active mode's field is shown. Both texts are held by the caller, so switching
        // back restores what was typed.
        if (totalMode.value) {
            OutlinedTextField(
                value = totalCostText.value,
                onValueChange = {
                    totalCostText.value = it
                    priceError.value = null
                },
                label = { MaodouText("输入总费用") },
                visualTransformation = maodouNumberVisualTransformation,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                enabled = !isLocked,
            )
        } else {
            OutlinedTextField(
                value = unitPriceText.value,
                onValueChange = {
                    unitPriceText.value = it
                    priceError.value = null
                },
                label = { MaodouText("输入每度电价") },
                visualTransformation = maodouNumberVisualTransformation,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                enabled = !isLocked,
            )
        }
        // At most one error line is shown. A validation error from this dialog hides prefsError
        // until an edit or a mode switch clears it.
        priceError.value?.let { message ->
            MaodouText(
                text = message,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
        } ?: prefsError?.let { message ->
            MaodouText(
                text = message,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
        }
        if (saveState == ChargingPriceSaveState.SAVED) {
            MaodouText(
                text = "费用已保存",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
internal fun PriceEditorCancelButton(
    onDismiss: () -> Unit,
    isLocked: Boolean,
) {
    TextButton(onClick = onDismiss, enabled = !isLocked) {
        MaodouText("关闭")
    }
}

@Composable
internal fun PriceEditorConfirmButton(
    unitPriceText: MutableState<String>,
    totalCostText: MutableState<String>,
    totalMode: MutableState<Boolean>,
    priceError: MutableState<String?>,
    onVehicleVerified: (unitPriceYuan: String, fixedTotalCostYuan: String) -> Unit,
    isLocked: Boolean,
) {
    TextButton(onClick = {
        val result = validatePricing(
            unitPriceText = if (totalMode.value) "" else unitPriceText.value,
            totalCostText = if (totalMode.value) totalCostText.value else "",
        )
        if (result.error != null) {
            // On error the callback is skipped and the message appears in the body under the
            // fields.
            priceError.value = result.error
        } else {
            // The callback receives the validated values from result rather than the raw field
            // text.
            onVehicleVerified(result.unitPrice, result.totalCost)
        }
    }, enabled = !isLocked) {
        PriceConfirmLabel(isLocked = isLocked)
    }
}

@Composable
private fun RowScope.PriceConfirmLabel(isLocked: Boolean) {
    // While locked, a spinner replaces the label. Together with the disabled buttons, this
    // prevents a second submit or a close while a save is running.
    if (isLocked) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.primary,
        )
    } else {
        MaodouText("确认并刷新费用")
    }
}
