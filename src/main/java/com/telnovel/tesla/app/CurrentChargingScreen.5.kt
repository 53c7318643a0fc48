package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors

private val CurrentChargingCardShape = RoundedCornerShape(24.dp)
private val CurrentChargingMuted = MaodouColors.primaryText.copy(alpha = 0.58f)
private val CurrentChargingBorder = MaodouColors.primaryText.copy(alpha = 0.10f)

@Composable
private fun CurrentChargingBatteryProgress(event: ChargingEvent) {
    val soc = currentChargingStateOfCharge(event)
    val target = currentChargingTargetStateOfCharge(event)
    // With neither charge level nor target there is nothing to show, so the whole card is left out
    // rather than drawn with placeholders.
    if (soc == null && target == null) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .maodouGlassCard(CurrentChargingCardShape)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .semantics {
                // Screen readers get one merged sentence, saying "不可用" where the visible text
                // shows "--".
                contentDescription = buildString {
                    append("电池电量")
                    append(soc?.let { " ${formatCurrentChargingWhole(it)}%" } ?: "不可用")
                    if (target != null) {
                        append("，充电目标 ${formatCurrentChargingWhole(target)}%")
                    }
                }
            },
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            MaodouText("当前电量", color = CurrentChargingMuted, fontSize = 13.sp)
            MaodouText(
                text = buildString {
                    append(soc?.let { "${formatCurrentChargingWhole(it)}%" } ?: "--")
                    // The target appears only as text and is never marked on the bar.
                    if (target != null) append(" / 目标 ${formatCurrentChargingWhole(target)}%")
                },
                color = MaodouColors.primaryText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The track is drawn even without a charge level, so a target-only card still shows an
        // empty bar.
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .background(CurrentChargingBorder, RoundedCornerShape(3.dp)),
        ) {
            if (soc != null) {
                // Width is the charge level as a fraction of 100, clamped to 0..1. For example,
                // 57.4 fills 57.4% of the track, 120 fills all of it, and a negative value fills
                // none.
                Box(
                    Modifier
                        .fillMaxWidth((soc / 100.0).toFloat().coerceIn(0f, 1f))
                        .height(6.dp)
                        .background(MaodouColors.chargingProgress, RoundedCornerShape(3.dp)),
                )
            }
        }
    }
}
