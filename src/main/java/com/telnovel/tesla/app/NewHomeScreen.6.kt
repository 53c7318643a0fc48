package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.time.Instant

// Home vehicle summary: the energy text with a battery indicator and a charging icon, and a status
// text that shows the remaining charge time while charging.
// Members used here and declared elsewhere:
// @Composable private fun Modifier.homeClickable(enabled: Boolean, onClick: () -> Unit): Modifier
// private fun homeVehicleSummaryEnergySemantics(presentation: HomeVehicleSummaryPresentation, semantics: SemanticsPropertyReceiver)
// private fun homeVehicleSummaryBatteryCanvas(color: Color, batteryPercent: Int?, scope: DrawScope)
// private suspend fun homeVehicleSummaryTicker(endAt: Instant, now: MutableState<Instant>)
@Composable
private fun HomeVehicleSummary(
    active: Boolean,
    presentation: HomeVehicleSummaryPresentation,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This renders nothing when neither text exists. It checks presentation.statusText, not the
    // charging text.
    if (presentation.energyText == null && presentation.statusText == null) {
        return
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val summaryNow = remember { mutableStateOf(Instant.now()) }
    val chargingEstimatedEndAt = presentation.chargingEstimatedEndAt
    // Any change in these keys cancels the running ticker and starts the effect again.
    LaunchedEffect(lifecycleOwner, active, presentation.charging, chargingEstimatedEndAt) {
        // Refresh on every restart of the effect so that a change of key never shows text computed
        // from an old time.
        summaryNow.value = Instant.now()
        if (!active || !presentation.charging || chargingEstimatedEndAt == null) {
            return@LaunchedEffect
        }
        // The ticker runs only while the lifecycle is RESUMED. It is cancelled on pause and
        // started again on resume, so no time updates happen in the background.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            homeVehicleSummaryTicker(chargingEstimatedEndAt, summaryNow)
        }
    }
    val batteryPercent = presentation.batteryPercent
    val color =
        when {
            presentation.charging -> MaodouColors.chargingProgress
            // Charging overrides the warnings. Below 10 is critical, 10 to 19 is low, and an
            // unknown percent uses the normal colour.
            batteryPercent != null && batteryPercent < 10 -> MaodouColors.criticalBatteryWarning
            batteryPercent != null && batteryPercent < 20 -> MaodouColors.lowBatteryWarning
            else -> MaodouColors.primaryText
        }
    val statusText =
        if (presentation.charging) {
            // Reading summaryNow here recomposes the text on every tick. The end time may still be
            // null.
            formatHomeChargeRemaining(chargingEstimatedEndAt, summaryNow.value)
        } else {
            presentation.statusText
        }
    val energyFontSize = 18.sp
    // The battery indicator is as tall as the energy text.
    val energyTextHeight = with(LocalDensity.current) { energyFontSize.toDp() }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        presentation.energyText?.let { energyText ->
            Row(
                modifier =
                    Modifier
                        .height(24.dp)
                        .semantics(mergeDescendants = true) {
                            // Merged so that the row is read as one accessibility node.
                            homeVehicleSummaryEnergySemantics(presentation, this)
                        }.homeClickable(presentation.canToggleEnergy, onToggle),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Canvas(
                    modifier = Modifier.size(width = energyTextHeight * 2.1471665f, height = energyTextHeight),
                ) {
                    homeVehicleSummaryBatteryCanvas(color, batteryPercent, this)
                }
                MaodouText(
                    text = energyText,
                    color = color,
                    style = MaodouFonts.numericStyle,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = energyFontSize,
                    maxLines = 1,
                )
                if (presentation.charging) {
                    Image(
                        painter = painterResource(R.drawable.vehicle_control_charging),
                        contentDescription = null,
                        colorFilter = ColorFilter.tint(MaodouColors.chargingProgress),
                        modifier = Modifier.size(15.dp),
                    )
                }
            }
        }
        // This line shows even when there is no energy row.
        statusText?.let { text ->
            MaodouText(
                text = text,
                color = MaodouColors.homeVehicleStatusText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
