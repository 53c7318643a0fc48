@file:JvmName("ChargingDetailScreenKt")

package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.maodouNumberVisualTransformation

/**
 * Hint and placeholder text use the light background color at 42% opacity.
 */
private val DetailMuted = MaodouColors.lightBackground.copy(alpha = 0.42f)

private fun readDetailValue(state: MutableState<String>): String = state.value
private fun readDetailError(state: MutableState<String?>): String? = state.value
private fun onPriceInputChanged(
    valueState: MutableState<String>,
    errorState: MutableState<String?>,
    value: String,
) {
    // Typing clears the field's own error, so a stale validation message goes away and the
    // fallback error can show again.
    setDetailValue(valueState, value)
    setDetailError(errorState, null)
}
// A total cost shown as "--" has no value yet, so the field starts empty.
private fun createPriceState(
    field: DetailPricingField,
    event: ChargingEvent,
) = mutableStateOf(
    when (field) {
        DetailPricingField.UNIT_PRICE -> formatDetailPriceInput(event.electricityUnitPrice)
        DetailPricingField.TOTAL_COST -> formatDetailMoneyAmount(event.totalCost).takeUnless { it == "--" }.orEmpty()
    },
)
/**
 * Null means no error, so a new input shows no error until validation sets one.
 */
private fun createNullableTextState(): MutableState<String?> = mutableStateOf(null)
/**
 * The operation runs only when readOnly is false. Otherwise it is skipped without any signal.
 */
private fun runIfNotReadOnly(readOnly: Boolean, operation: () -> Unit) {
    if (!readOnly) operation()
}
@Composable
private fun detailPricingValueText(value: String) {
    MaodouText(value, color = MaodouColors.primaryText)
}

@Composable
private fun detailPricingInput(
    isUnitPrice: Boolean,
    description: String,
    saving: Boolean,
    value: MutableState<String>,
    error: MutableState<String?>,
    fallbackError: String?,
    saveState: ChargingPriceSaveState,
    placeholder: String,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The hint says which value is derived: entering a unit price computes the total cost, and
        // entering a total (electricity only) computes the unit price.
        MaodouText(
            text = if (isUnitPrice) "自动计算总费用。" else "仅含电费，自动计算电价。",
            color = DetailMuted,
            fontSize = 13.sp,
        )
        // The field is disabled while saving, so the value being saved cannot change before the
        // save finishes.
        OutlinedTextField(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = description },
            value = readDetailValue(value),
            onValueChange = { newValue ->
                onPriceInputChanged(value, error, newValue)
            },
            enabled = !saving,
            singleLine = true,
            placeholder = {
                MaodouText(
                    text = placeholder,
                    color = DetailMuted,
                )
            },
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaodouColors.overlayBackground,
                unfocusedContainerColor = MaodouColors.overlayBackground,
                disabledContainerColor = MaodouColors.overlayBackground,
                errorContainerColor = MaodouColors.overlayBackground,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                disabledBorderColor = Color.Transparent,
                errorBorderColor = Color.Transparent,
            ),
            visualTransformation = maodouNumberVisualTransformation,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            shape = RoundedCornerShape(50),
        )
        // A local input error takes precedence, and fallbackError is shown only while no local
        // error is set.
        val displayError = readDetailError(error) ?: fallbackError
        if (displayError != null) {
            MaodouText(
                text = displayError,
                color = MaodouColors.danger,
                fontSize = 13.sp,
            )
        }
        // The saved notice shows only in the SAVED state, so it goes away once saveState moves on.
        if (saveState == ChargingPriceSaveState.SAVED) {
            MaodouText(
                text = "费用已保存",
                color = MaodouColors.linkText,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun detailPricingCancelButton(
    feedback: HapticFeedback,
    onDismiss: () -> Unit,
    saving: Boolean,
) {
    // Cancel is also disabled while saving, so the dialog cannot be dismissed while a save is
    // still running.
    TextButton(
        onClick = {
            feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            onDismiss()
        },
        enabled = !saving,
    ) {
        detailPricingValueText("取消")
    }
}

@Composable
private fun detailPricingActionButton(
    saving: Boolean,
    feedback: HapticFeedback,
    value: MutableState<String>,
    field: DetailPricingField,
    error: MutableState<String?>,
    onSavePrice: (DetailPricingField, Double) -> Unit,
) {
    TextButton(
        onClick = {
            onDetailPricingActionClicked(feedback, field, onSavePrice, value, error)
        },
        enabled = !saving,
    ) {
        detailPricingActionLabel(saving)
    }
}
