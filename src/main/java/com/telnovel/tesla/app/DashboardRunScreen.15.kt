/*
 * Draws a full-screen black dashboard with the current speed in large centered digits and vehicle
 * info pinned along the bottom. SimpleDashboardTheme measures its space, sizes the speed text from
 * it, converts the snapshot's km/h into the chosen unit, and passes the same snapshot and
 * preferences to the bottom info row. GlassDashboardCard wraps any content in a rounded glass-card
 * box.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ScreenInfoPreferences
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouFonts

@Composable
private fun GlassDashboardCard(modifier: Modifier, cornerRadius: Dp, content: @Composable () -> Unit) {
    // The cornerRadius sets the card's rounded shape, and the content is centered inside it.
    Box(modifier = modifier.maodouGlassCard(RoundedCornerShape(cornerRadius)), contentAlignment = Alignment.Center) {
        content()
    }
}

@Composable
private fun SimpleDashboardTheme(snapshot: ThemeDataSnapshot, preference: SpeedUnitPreference, preferences: ScreenInfoPreferences) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // Basing size on the shorter side keeps the text fitting in either orientation, so a
        // 900×480 landscape box gives 480·200/430 ≈ 223, capped to 200.
        val baseSize = minOf(maxWidth.value, maxHeight.value)
        // Speed text scales with the shorter side, capped at 200 in landscape and 190 in portrait.
        val speedSize = minOf(baseSize * (if (maxWidth > maxHeight) 200f else 190f) / 430f, if (maxWidth > maxHeight) 200f else 190f).sp
        // A null speed skips conversion and passes null on, and "tnum" gives digits equal widths
        // so the number doesn't shift as it changes.
        MaodouText(text = dashboardSpeedText(snapshot.speedKilometersPerHour?.let { convertSpeed(it, preference) }), color = Color.White, fontSize = speedSize, fontWeight = FontWeight.Bold, fontFamily = dashboardSpeedFont, textAlign = TextAlign.Center, style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum"))
        // The padding keeps the info row clear of the screen edges and below the centered speed.
        DashboardInlineVehicleInfo(snapshot, preferences, preference, modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 60.dp, vertical = 24.dp))
    }
}
