package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingSample
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import java.util.Locale
import kotlin.math.max

// This file is one part of the CurrentChargingScreen.kt top-level declarations. It holds the
// power chart drawing and the pricing and location cards.
// Members used here but declared in other parts:
//   @Composable private fun CurrentChargingCard(content: @Composable () -> Unit)
//   @Composable private fun CurrentChargingInlineAction(label: String, enabled: Boolean, onClick: () -> Unit)
//   fun currentChargingCost(session: ChargingEvent): Double?
//   private fun currentChargingPriceSource(source: String): String
//   private fun formatCurrentChargingMoney(value: Double?): String
//   @Composable fun CurrentChargingLocationContent(locationName: String, onOpenLocation: (String) -> Unit)
private val CurrentChargingMuted = MaodouColors.primaryText.copy(alpha = 0.58f)
private val CurrentChargingGrid = MaodouColors.primaryText.copy(alpha = 0.08f)

private fun DrawScope.drawCurrentChargingPowerChart(
    samples: List<ChargingSample>,
    renderedPower: List<Double>,
) {
    // Draws four lines at 0, 1/3, 2/3 and full height.
    repeat(4) { line ->
        val y = size.height * line / 3f
        drawLine(
            color = CurrentChargingGrid,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1f,
        )
    }
    // Dividing by at least 1 avoids a zero divisor when there are zero or one samples; a lone
    // sample sits at x = 0. With 5 samples, index 2 lands at half width.
    val maxIndex = max(samples.lastIndex, 1)
    // The scale comes from renderedPower, not from the samples. The 1.0 floor avoids dividing by
    // zero when that list is empty or all zero.
    val maxPower = max(renderedPower.maxOrNull() ?: 0.0, 1.0)
    var lastPoint: Offset? = null
    samples.forEachIndexed { index, sample ->
        val power = sample.powerKilowatts
        if (power == null) {
            // A missing reading breaks the line, so the next valid point starts a new segment.
            lastPoint = null
            return@forEachIndexed
        }
        val x = size.width * index / maxIndex
        // Canvas y grows downward, so power is inverted: 50 kW of a 100 kW max sits at mid height.
        // Values above the max clamp to the top.
        val y = size.height * (1f - (power / maxPower).toFloat().coerceIn(0f, 1f))
        val point = Offset(x, y)
        lastPoint?.let { previous ->
            drawLine(MaodouColors.chargingProgress, previous, point, strokeWidth = 5f, cap = StrokeCap.Round)
        }
        drawCircle(MaodouColors.chargingProgress, radius = 3.5f, center = point)
        lastPoint = point
    }
}

@Composable
private fun CurrentChargingPricing(
    session: ChargingEvent,
    saving: Boolean,
    onEdit: () -> Unit,
) {
    CurrentChargingCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                MaodouText(currentChargingPriceSource(session.electricityPriceSource), color = CurrentChargingMuted, fontSize = 13.sp)
                MaodouText(
                    text = session.electricityUnitPrice?.let { "¥${"%.2f".format(Locale.CHINA, it)}/kWh" } ?: "未设置",
                    color = MaodouColors.primaryText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                MaodouText("电费合计 ${formatCurrentChargingMoney(currentChargingCost(session))}", color = CurrentChargingMuted, fontSize = 12.sp)
            }
            CurrentChargingInlineAction(
                if (saving) "保存中" else "编辑电价",
                !saving && session.eventId.isNotBlank(),
                onEdit,
            )
        }
    }
}

@Composable
private fun CurrentChargingLocation(
    locationName: String?,
    onOpenLocation: (String) -> Unit,
) {
    // A null location becomes an empty string.
    val normalizedLocation = locationName.orEmpty().trim()
    CurrentChargingCard {
        CurrentChargingLocationContent(normalizedLocation, onOpenLocation)
    }
}
