/*
 * Draws two dashboard overlays from a ThemeDataSnapshot: a small dot whose colour fades to match
 * the resolved vehicle Bluetooth status, and turn-signal effects that blink while either signal is
 * on. Each turn-signal entry point keeps a bright flag that a coroutine flips every 367 ms, keyed
 * on the two signal flags. It passes that flag to a shared layer composable. That composable sizes
 * edge gradient bars from a 1042:260 box and places one arrow marker per side, with smaller arrows
 * and padding in compact preview mode.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
private fun ConnectionStatusDot(snapshot: ThemeDataSnapshot, modifier: Modifier = Modifier) {
    val status = snapshot.resolveDashboardBluetoothStatus()
    val targetColor =
        when (status) {
            DashboardBluetoothStatus.CONNECTED -> MaodouColors.greenAccent
            // Stale reuses the connected green at half alpha, so it reads as weaker than a live
            // connection.
            DashboardBluetoothStatus.STALE -> MaodouColors.greenAccent.copy(alpha = 0.5f)
            DashboardBluetoothStatus.CONNECTING -> MaodouColors.orangeAccent
            DashboardBluetoothStatus.DISCONNECTED -> MaodouColors.danger
        }
    // The colour moves toward the new target over 300 ms rather than jumping, and reading
    // color.value in background redraws the dot on each animation frame.
    val color = animateColorAsState(targetColor, tween(300), label = "vehicleBluetoothStatus")
    Box(
        modifier
            .size(8.dp)
            .clip(CircleShape)
            .background(color.value)
            .semantics(mergeDescendants = false) {
                contentDescription = "车辆蓝牙状态"
                stateDescription = status.description
            },
    )
}

@Composable
private fun DashboardTurnSignalEffects(snapshot: ThemeDataSnapshot) {
    // A null flag counts as off.
    val leftActive = snapshot.leftTurnSignalActive == true
    val rightActive = snapshot.rightTurnSignalActive == true
    // When both signals are off, no state or effect is created, so the next activation starts
    // again from bright.
    if (!leftActive && !rightActive) return
    // Keying on both flags resets to bright whenever either signal turns on or off.
    val bright = remember(leftActive, rightActive) { mutableStateOf(true) }
    LaunchedEffect(leftActive, rightActive) {
        // The captured flags cannot change inside this effect, and at least one is true here, so
        // the loop runs until the effect is cancelled by a key change or by leaving composition.
        while (leftActive || rightActive) {
            // Each 367 ms wait is half a blink, so one full on/off cycle takes 734 ms.
            delay(367L)
            bright.value = !bright.value
        }
    }
    DashboardTurnSignalLayers(
        leftActive = leftActive,
        rightActive = rightActive,
        bright = bright.value,
        compactPreview = false,
    )
}

@Composable
internal fun DashboardTurnSignalPreviewEffects(snapshot: ThemeDataSnapshot) {
    val leftActive = snapshot.leftTurnSignalActive == true
    val rightActive = snapshot.rightTurnSignalActive == true
    if (!leftActive && !rightActive) return
    val bright = remember(leftActive, rightActive) { mutableStateOf(true) }
    LaunchedEffect(leftActive, rightActive) {
        // This loop runs until the coroutine is cancelled.
        while (isActive) {
            delay(367L)
            bright.value = !bright.value
        }
    }
    DashboardTurnSignalLayers(
        leftActive = leftActive,
        rightActive = rightActive,
        bright = bright.value,
        compactPreview = true,
    )
}

@Composable
private fun DashboardTurnSignalLayers(leftActive: Boolean, rightActive: Boolean, bright: Boolean, compactPreview: Boolean) {
    val colors = MaodouColors
    val color = if (bright) colors.dashboardTurnSignalBright else colors.dashboardTurnSignalDim
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The width is maxWidth capped at maxHeight / ratio, the widest 1042:260 box that fits.
        // For example, a 200 dp height caps the width at about 801.5 dp, giving 288.5 dp side
        // bars.
        val ratio = 260f / 1042f
        val width = if (maxWidth > maxHeight / ratio) maxHeight / ratio else maxWidth
        val side = width * 0.36f
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // The left bar fades from the 74% alpha colour to transparent toward the centre and
            // rounds its inner corners. The right bar mirrors it.
            Box(Modifier.height(width * 0.42f).width(side).background(Brush.horizontalGradient(listOf(color.copy(alpha = 0.74f), Color.Transparent)), RoundedCornerShape(topEnd = 18.dp, bottomEnd = 18.dp)))
            // The weighted spacer pushes the two bars to opposite edges.
            Spacer(Modifier.weight(1f))
            Box(Modifier.height(width * 0.42f).width(side).background(Brush.horizontalGradient(listOf(Color.Transparent, color.copy(alpha = 0.74f))), RoundedCornerShape(topStart = 18.dp, bottomStart = 18.dp)))
        }
        // Both bars blink whenever either signal is on, and only the arrows show the direction.
        DashboardTurnSignalMarker(leftActive, Icons.Filled.KeyboardArrowLeft, color, Alignment.CenterStart, compactPreview)
        DashboardTurnSignalMarker(rightActive, Icons.Filled.KeyboardArrowRight, color, Alignment.CenterEnd, compactPreview)
    }
}

@Composable
private fun BoxScope.DashboardTurnSignalMarker(active: Boolean, icon: androidx.compose.ui.graphics.vector.ImageVector, color: Color, alignment: Alignment, compactPreview: Boolean) {
    // Both markers share one test tag, and AnimatedVisibility animates each arrow in or out as its
    // side's flag changes.
    androidx.compose.animation.AnimatedVisibility(active, Modifier.align(alignment).padding(horizontal = if (compactPreview) 7.dp else 34.dp).testTag(DASHBOARD_TURN_SIGNAL_MARKER_TAG)) {
        Icon(icon, "转向方向", tint = color, modifier = Modifier.size(if (compactPreview) 14.dp else 32.dp))
    }
}
