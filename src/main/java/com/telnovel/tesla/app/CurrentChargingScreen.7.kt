package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ChargingSample
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

@Composable
private fun CurrentChargingPowerChart(samples: List<ChargingSample>) {
    CurrentChargingCard {
        MaodouText(
            "充电功率",
            color = MaodouColors.primaryText,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Samples with no power reading are dropped, but 0 kW stays as a real value. For example,
        // readings of 7.2, null and 0 give two values with a peak of 7.2.
        val powerValues = samples.mapNotNull { it.powerKilowatts }
        // With no usable power values, only the placeholder is shown. The peak line, chart and
        // time labels are skipped.
        if (powerValues.isEmpty()) {
            MaodouText(
                text = "暂无功率样本",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 30.dp),
                color = CurrentChargingMuted,
                textAlign = TextAlign.Center,
            )
            // This returns from the card's content lambda only, not from the composable.
            return@CurrentChargingCard
        }
        MaodouText(
            "峰值 ${formatCurrentChargingDecimal(powerValues.maxOrNull())} kW · ${powerValues.size} 个有效样本",
            color = CurrentChargingMuted,
            fontSize = 12.sp,
        )
        // The remember keys compare by equality. A freshly mapped list with the same contents
        // reuses the same draw lambda.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(138.dp)
                .padding(vertical = 8.dp),
            onDraw = remember(samples, powerValues) {
                { drawCurrentChargingPowerChart(samples, powerValues, this) }
            },
        )
        // The time span uses the first and last samples of the whole list, including samples
        // without power. A missing timestamp shows "--".
        Row {
            // The weight pushes the end time to the right edge.
            MaodouText(
                samples.firstOrNull()?.sampledAt?.let(::formatCurrentChargingTime) ?: "--",
                Modifier.weight(1f),
                color = CurrentChargingMuted,
                fontSize = 11.sp,
            )
            MaodouText(
                samples.lastOrNull()?.sampledAt?.let(::formatCurrentChargingTime) ?: "--",
                color = CurrentChargingMuted,
                fontSize = 11.sp,
            )
        }
        // Gaps in the curve come from samples without a power reading.
        if (samples.any { it.powerKilowatts == null }) {
            MaodouText(
                "曲线断点表示服务端未提供该样本；0 kW 会作为真实值显示在基线。",
                color = CurrentChargingMuted,
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun CurrentChargingMetric(
    title: String,
    value: String,
    supporting: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .maodouGlassCard(shape = CurrentChargingCardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        MaodouText(title, color = CurrentChargingMuted, fontSize = 13.sp)
        MaodouText(
            value,
            color = MaodouColors.primaryText,
            fontFamily = MaodouFonts.numeric,
            fontWeight = FontWeight.SemiBold,
            fontSize = 20.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaodouFonts.numericStyle,
        )
        MaodouText(
            supporting,
            color = CurrentChargingMuted,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private val CurrentChargingCardShape = RoundedCornerShape(24.dp)
private val CurrentChargingMuted = MaodouColors.primaryText.copy(alpha = 0.58f)
