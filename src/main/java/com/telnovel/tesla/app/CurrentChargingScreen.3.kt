package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * The 58% alpha colour marks both the disabled refresh control and the secondary notice text.
 */
private val CurrentChargingMuted = MaodouColors.primaryText.copy(alpha = 0.58f)

// Navigation bar with the back button, the centered title and a refresh control that is
// disabled while a refresh is running.
@Composable
private fun CurrentChargingNavigationBar(
    refreshing: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
    ) {
        MaodouBackButton(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp),
            onClick = onBack
        )
        MaodouText(
            text = "当前充电",
            modifier = Modifier.align(Alignment.Center),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
        // sizeIn comes before clickable so the tap target is at least 44dp. Padding comes after
        // it, so the padded area is tappable too. The control is disabled while refreshing, so
        // repeated taps cannot start another refresh.
        MaodouText(
            text = if (refreshing) "刷新中" else "刷新",
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
                .clickable(enabled = !refreshing, onClick = onRefresh)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .semantics {
                    // This overrides the visible label for screen readers, so they announce the
                    // refreshing state rather than the short button text.
                    contentDescription = if (refreshing) "正在刷新" else "刷新实时充电"
                },
            color = if (refreshing) CurrentChargingMuted else MaodouColors.linkText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// Shows the realtime mode and, when known, the time of the last successful update.
@Composable
private fun CurrentChargingTransportNotice(state: LiveChargingUiState) {
    // This `when` is used as a value, so it must cover every ChargingRealtimeMode. Adding a mode
    // fails to compile until it gets a label here.
    val modeText = when (state.realtimeMode) {
        ChargingRealtimeMode.STREAMING -> "实时数据"
        ChargingRealtimeMode.FALLBACK_POLLING_10_SECONDS -> "每 10 秒刷新"
        ChargingRealtimeMode.PAUSED -> "实时更新已暂停"
    }
    // When lastSuccessfulAt is null, no time label is shown. SpaceBetween then leaves the mode
    // text alone at the start.
    val timeText = state.lastSuccessfulAt?.let { "上次更新 " + formatCurrentChargingTime(it) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        MaodouText(text = modeText, color = CurrentChargingMuted, fontSize = 12.sp)
        if (timeText != null) {
            MaodouText(text = timeText, color = CurrentChargingMuted, fontSize = 12.sp)
        }
    }
}
