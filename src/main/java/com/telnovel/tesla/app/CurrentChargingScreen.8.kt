package com.telnovel.tesla.app

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
private fun CurrentChargingCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .maodouGlassCard(
                shape = CurrentChargingCardShape,
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        content()
    }
}

@Composable
private fun CurrentChargingTextAction(title: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .border(1.dp, CurrentChargingBorder, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = title },
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(
            title,
            color = if (enabled) MaodouColors.primaryText else CurrentChargingMuted,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun CurrentChargingInlineAction(title: String, enabled: Boolean, onClick: () -> Unit) {
    // Padding comes after clickable, so the whole padded area, at least 44dp each way, responds to
    // taps.
    MaodouText(
        title,
        modifier = Modifier
            .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
            .border(1.dp, CurrentChargingBorder, RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 12.dp)
            .semantics { contentDescription = title },
        color = if (enabled) MaodouColors.primaryText else CurrentChargingMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun CurrentChargingLocationContent(address: String, onViewLocation: (String) -> Unit) {
    MaodouText("充电地点", color = CurrentChargingMuted, fontSize = 13.sp)
    MaodouText(
        address.ifEmpty { "地址信息不足" },
        color = MaodouColors.primaryText,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
    )
    // The action appears only for a non-empty address, so onViewLocation never receives an empty
    // string and the placeholder is never offered as a location.
    if (address.isNotEmpty()) {
        CurrentChargingInlineAction("查看地点", true) { onViewLocation(address) }
    }
}

private val CurrentChargingCardShape = RoundedCornerShape(24.dp)
/**
 * Both tints are primaryText at reduced alpha: 58% for secondary text and 10% for borders.
 */
private val CurrentChargingMuted = MaodouColors.primaryText.copy(alpha = 0.58f)
private val CurrentChargingBorder = MaodouColors.primaryText.copy(alpha = 0.10f)
