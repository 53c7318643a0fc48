package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingTelemetry
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.MaodouEditIcon
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.time.Instant

// Content of the live charging home card: power and price row, energy/cost summary,
// the optional charge limit control and the power chart.
@Composable
private fun ColumnScope.LiveChargingHomeCardContent(
    showLimit: Boolean,
    chargeLimit: Double?,
    limitEditor: HomeChargingLimitEditor,
    controlLocked: Boolean,
    executionState: VehicleControlExecutionState,
    onLimitChange: (Double) -> Unit,
    powerSamples: List<ChargingTelemetry>,
    event: ChargingEvent?,
    useLiveClock: Boolean,
    chartLabel: String,
    onClick: () -> Unit,
    powerText: String,
    powerKilowatts: Double?,
    speedUnit: SpeedUnitPreference,
    nowState: MutableState<Instant>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This row takes whatever width the price row, capped at 112dp, leaves over.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // fill = false lets the power text narrow first, stepping from 15sp down to 10sp,
            // while the 16dp disclosure box keeps its space.
            MaodouText(
                text = powerText,
                modifier = Modifier.weight(1f, fill = false),
                color = HomeWhite.copy(alpha = 0.5f),
                autoSize = TextAutoSize.StepBased(minFontSize = 10.sp, maxFontSize = 15.sp),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = MaodouFonts.text,
                maxLines = 1,
                style = MaodouFonts.numericStyle.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
            Box(
                modifier = Modifier.size(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph is decorative, so it has no content description.
                Image(
                    painter = painterResource(R.drawable.home_charging_disclosure),
                    contentDescription = null,
                    modifier = Modifier.size(11.dp).offset(x = (-1).dp),
                    colorFilter = ColorFilter.tint(HomeWhite.copy(alpha = 0.5f)),
                )
            }
        }
        // The click area covers the whole capped 112dp row, including the 4dp start padding,
        // because the padding comes after the clickable modifier. The Button role makes
        // accessibility services announce the price as actionable.
        Row(
            modifier = Modifier
                .widthIn(max = 112.dp)
                .heightIn(min = 28.dp)
                .homeClickable(onClick = onClick)
                .semantics { role = Role.Button }
                .padding(start = 4.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A missing event passes a null unit price to the formatter. fill = false lets the
            // price shrink from 12sp down to 9sp and then truncate, so the edit icon keeps its
            // width.
            MaodouText(
                text = formatHomeChargingPrice(event?.electricityUnitPrice),
                modifier = Modifier.weight(1f, fill = false),
                color = HomeWhite.copy(alpha = 0.68f),
                autoSize = TextAutoSize.StepBased(minFontSize = 9.sp, maxFontSize = 12.sp),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                style = MaodouFonts.numericStyle.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
            Spacer(Modifier.width(4.dp))
            MaodouEditIcon(HomeWhite.copy(alpha = 0.68f))
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 24.dp).padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Energy and added range come from the event and are null when there is none. The summary
        // takes the width left after the cost, which is capped at 88dp.
        MaodouText(
            text = formatHomeChargingSummary(
                event?.let { currentChargingEnergy(it) },
                event?.telemetry?.addedRangeKilometers,
                powerKilowatts,
                useLiveClock,
                speedUnit,
            ),
            modifier = Modifier.weight(1f),
            color = HomeWhite,
            autoSize = TextAutoSize.StepBased(minFontSize = 10.sp, maxFontSize = 17.sp),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaodouFonts.numericStyle.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
        Spacer(Modifier.width(8.dp))
        MaodouText(
            text = formatHomeChargingCost(event?.let { currentChargingCost(it) }),
            modifier = Modifier.widthIn(max = 88.dp),
            color = HomeWhite,
            autoSize = TextAutoSize.StepBased(minFontSize = 11.sp, maxFontSize = 16.sp),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            maxLines = 1,
            style = MaodouFonts.numericStyle.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
    // The limit control appears only when it is requested and a limit is known. It is enabled only
    // while controls are unlocked and no vehicle command is executing, so a second change cannot
    // start while one is in flight.
    if (showLimit && chargeLimit != null) {
        HomeChargingLimitControl(
            chargeLimit,
            limitEditor,
            !controlLocked && executionState !is VehicleControlExecutionState.Executing,
            onLimitChange,
            Modifier.fillMaxWidth().padding(horizontal = 2.dp),
        )
        Spacer(Modifier.height(16.dp))
    } else {
        // Both branches leave the same 16dp gap, so the chart starts at the same offset below the
        // summary whether or not the limit control is shown.
        Spacer(Modifier.height(16.dp))
    }
    // While charging the chart runs up to the live clock, otherwise up to the session end.
    ChargingPowerChart(
        powerSamples,
        event?.startedAt,
        if (useLiveClock) nowState.value else event?.endedAt,
        chartLabel,
        Modifier.fillMaxWidth().weight(1f),
    )
}

/**
 * Secondary text uses this colour at 0.5 alpha and the price row at 0.68 alpha.
 */
private val HomeWhite = Color(0xFFF3F3F3)
