package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.TripSummary
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

private val DetailPrimary = MaodouColors.lightBackground

/**
 * Same colour as the primary text at 54% opacity, for secondary lines.
 */
private val DetailMuted = DetailPrimary.copy(alpha = 0.54f)

@Composable
private fun TripDetailDrivingCard(summary: TripSummary) {
    val driving = summary.driving

    Column(
        modifier = tripDetailGlass(Modifier.fillMaxWidth())
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        MaodouText(
            text = "驾驶行为",
            color = DetailPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Only a "complete" or "partial" status, in any letter case, counts as having data; a null
        // driving block or null status compares false and shows the no-data text.
        val emptyText = if (driving?.status.equals("complete", ignoreCase = true) ||
            driving?.status.equals("partial", ignoreCase = true)
        ) {
            "检测到的驾驶行为次数"
        } else {
            "暂无驾驶行为数据"
        }
        MaodouText(
            text = emptyText,
            modifier = Modifier.fillMaxWidth(),
            color = DetailMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        // A null driving block leaves counts null, yet all six rows still render in this fixed
        // order, each showing "-".
        val counts = driving?.counts
        val items = listOf(
            Triple("急加速", counts?.hardAcceleration, "hard_acceleration"),
            Triple("急减速", counts?.hardDeceleration, "hard_deceleration"),
            Triple("急转弯", counts?.hardTurn, "hard_turn"),
            Triple("左转向灯", counts?.leftTurnSignal, "left_turn_signal"),
            Triple("右转向灯", counts?.rightTurnSignal, "right_turn_signal"),
            Triple("刹车灯", counts?.brakeApplication, "brake_application"),
        )
        // Font scale never below 1, used to size the event count layout
        val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A missing count prints "-" so it stays distinct from a real zero, e.g. "急加速 0"
                // versus "急加速 -".
                items.forEach { (label, count, _) ->
                    MaodouText(
                        text = "$label ${count ?: "-"}",
                        color = DetailPrimary,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}
