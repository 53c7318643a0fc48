package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * Shared secondary text colour: primaryText at 58% opacity, used by the notice, the loading
 * caption and the unavailable detail.
 */
private val CurrentChargingMuted = MaodouColors.primaryText.copy(alpha = 0.58f)

@Composable
private fun CurrentChargingNotice(text: String, warning: Boolean) {
    // The tint is applied before padding, so it fills the whole rounded card, including the 13dp
    // inset. Non-warning notices draw a transparent layer, so both states keep the same shape and
    // size.
    MaodouText(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .maodouGlassCard(RoundedCornerShape(12.dp))
            .background(
                if (warning) MaodouColors.danger.copy(alpha = 0.10f) else Color.Transparent,
                RoundedCornerShape(12.dp)
            )
            .padding(13.dp),
        color = if (warning) MaodouColors.danger else CurrentChargingMuted,
        fontSize = 13.sp
    )
}

@Composable
private fun CurrentChargingLoading() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 120.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        CircularProgressIndicator(color = MaodouColors.chargingProgress)
        MaodouText("正在读取车辆充电状态…", color = CurrentChargingMuted, fontSize = 14.sp)
    }
}

@Composable
private fun CurrentChargingUnavailable(
    title: String,
    detail: String,
    actionTitle: String,
    onAction: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 112.dp, end = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        MaodouText(
            text = title,
            color = MaodouColors.primaryText,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        MaodouText(
            text = detail,
            color = CurrentChargingMuted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        // spacedBy(12.dp) also applies around this spacer, so the action sits 12 + 4 + 12 = 28dp
        // below the detail text.
        Spacer(Modifier.height(4.dp))
        CurrentChargingInlineAction(actionTitle, true, onAction)
    }
}
