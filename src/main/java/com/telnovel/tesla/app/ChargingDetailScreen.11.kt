package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

// Validates the entered price for the selected field; shows an error or saves the value.
private fun confirmDetailPricing(
    feedback: HapticFeedback,
    field: DetailPricingField,
    onSave: (pricePerKwh: Double?, totalCost: Double?) -> Unit,
    priceState: MutableState<String>,
    errorState: MutableState<String?>
) {
    // Haptic feedback fires before validation, so invalid input also gives a tap response.
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    val value = parseDetailPrice(priceState.value)
    // A null result from parseDetailPrice fails both checks. A unit price of 0 is rejected, but a
    // total cost of 0 is accepted. Both upper bounds are inclusive, so 100.0 and 1000000.0 pass.
    val error = when (field) {
        DetailPricingField.UNIT_PRICE ->
            if (value == null || value <= 0.0 || value > 100.0) "电价必须大于 0 且不超过 100 元" else null

        DetailPricingField.TOTAL_COST ->
            if (value == null || value < 0.0 || value > 1_000_000.0) "总费用必须在 0 到 1000000 元之间" else null
    }
    // On failure, only errorState is set. The error is never cleared here, so a passing value
    // leaves the old message in place unless the caller resets it.
    if (error != null) {
        errorState.value = error
    } else if (field == DetailPricingField.UNIT_PRICE) {
        // Exactly one argument is non-null, which tells onSave which field was edited.
        onSave(value, null)
    } else {
        onSave(null, value)
    }
}

@Composable
private fun RowScope.DetailPricingButtonLabel(saving: Boolean) {
    MaodouText(text = if (saving) "保存中…" else "保存")
}

@Composable
private fun DetailGlassCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .detailGlass()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        content = content
    )
}

@Composable
private fun DetailNotice(message: String, actionLabel: String? = null, onAction: () -> Unit = {}) {
    val haptic = LocalHapticFeedback.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaodouColors.danger.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the message take the leftover width and keeps the action label at the
        // end.
        MaodouText(
            text = message,
            modifier = Modifier.weight(1f),
            color = MaodouColors.primaryText.copy(alpha = 0.78f),
            fontSize = 13.sp
        )
        // With no label, the notice shows no tappable element, and the default no-op onAction is
        // never reached.
        actionLabel?.let { label ->
            MaodouText(
                text = label,
                modifier = Modifier
                    .clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onAction()
                    }
                    .semantics { role = Role.Button }
                    .padding(6.dp),
                color = MaodouColors.linkText,
                fontSize = 13.sp
            )
        }
    }
}
