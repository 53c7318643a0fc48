package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
private fun ChargingLoading(message: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 44.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = MaodouColors.primaryText)
            Spacer(Modifier.height(12.dp))
            MaodouText(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun ChargingError(message: String, onRetry: () -> Unit) {
    ChargingSurface {
        MaodouText("加载失败", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        MaodouText(message, color = MaterialTheme.colorScheme.error)
        Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) { MaodouText("重试") }
    }
}

@Composable
private fun ChargingEmpty(message: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 44.dp), contentAlignment = Alignment.Center) {
        MaodouText(message, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// Sums the non-null values; the total is complete only when no value is missing.
private fun nullableTotal(values: List<Double?>): NullableTotal {
    // An empty or all-null list yields a null total, flagged as not complete. Otherwise [1.5,
    // null, 2.0] gives 3.5, flagged not complete because one value is missing.
    if (values.isEmpty() || values.all { it == null }) return NullableTotal(null, false)
    return NullableTotal(values.filterNotNull().sum(), values.none { it == null })
}

private fun validatePricing(unitPriceText: String, totalCostText: String): PricingValidation {
    // Accepts a comma as decimal separator; blank input parses to null.
    fun parse(value: String): Double? =
        value.trim().replace(',', '.').takeIf(String::isNotEmpty)?.toDoubleOrNull()

    // "0,8" parses as 0.8, and either field may be left blank as long as the other is set.
    val unitPrice = parse(unitPriceText)
    val totalCost = parse(totalCostText)
    // Text that is non-blank but unparsable is reported before the "nothing to save" check. That
    // way a typo is not mistaken for an empty field.
    if (unitPriceText.isNotBlank() && unitPrice == null) {
        return PricingValidation(null, null, "请输入有效电价")
    }
    if (totalCostText.isNotBlank() && totalCost == null) {
        return PricingValidation(null, null, "请输入有效总费用")
    }
    if (unitPrice == null && totalCost == null) {
        return PricingValidation(null, null, "请输入要保存的费用")
    }
    unitPrice?.let {
        if (!it.isFinite() || it <= 0 || it > 100.0) {
            return PricingValidation(null, null, "电价必须大于 0 且不超过 100 元/kWh")
        }
    }
    totalCost?.let {
        if (!it.isFinite() || it < 0 || it > 1_000_000.0) {
            return PricingValidation(null, null, "总费用必须在 0 到 1000000 元之间")
        }
    }
    return PricingValidation(unitPrice, totalCost, null)
}

private fun chargingPeriodText(period: ChargingPeriod): String = when (period) {
    ChargingPeriod.DAY -> "日"
    ChargingPeriod.WEEK -> "周"
    ChargingPeriod.MONTH -> "月"
    ChargingPeriod.YEAR -> "年"
}

private fun chargingPeriodFallbackLabel(period: ChargingPeriod, offset: Int): String {
    val unit = chargingPeriodText(period)
    return when {
        offset == 0 -> "本$unit"
        // The magnitude is shown, so offset -2 with WEEK reads "前 2 个周".
        offset < 0 -> "前 ${-offset} 个$unit"
        else -> "后 $offset 个$unit"
    }
}

private fun chargingStateText(session: ChargingEvent): String {
    val status = session.status
    val chargingState = session.chargingState
    // A live charge takes priority over the incomplete flag. After those, the raw status is shown
    // before chargingState.
    return when {
        session.charging -> "充电中"
        session.incomplete -> "数据未完整"
        !status.isNullOrBlank() -> status
        !chargingState.isNullOrBlank() -> chargingState
        else -> "已结束"
    }
}
