package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingSample
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToInt

@Composable
private fun ChargingPlaceholder(symbol: String, title: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MaodouIcon(
            name = symbol,
            contentDescription = null,
            iconSize = 40.dp,
            color = DetailMuted,
            outlined = true,
        )
        MaodouText(title, fontSize = 15.sp, color = DetailMuted)
    }
}

private object DetailIcon {
    const val back = "chevron.backward"
}

private val DetailTitle = MaodouColors.lightBackground.copy(alpha = 0.78f)
private val DetailMuted = MaodouColors.lightBackground.copy(alpha = 0.42f)
private val DetailTextStyle = TextStyle(
    fontFamily = MaodouFonts.text,
    letterSpacing = 0.sp,
    lineHeight = 20.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

@Composable
private fun DetailPowerChart(
    event: ChargingEvent,
    samples: List<ChargingSample>,
    referenceNow: Instant
) {
    // AC sessions show peak and average power; DC sessions show delivered energy and loss.
    val acCharging = isAcChargingSession(event, samples)
    val powers = samples
        .mapNotNull { sample -> sample.powerKilowatts?.takeIf(Double::isFinite) }
    // Takes the larger of the telemetry peak and the sample maximum; null only when neither is
    // available.
    val peakKw = listOf(event.telemetry.peakPowerKilowatts?.takeIf(Double::isFinite), powers.maxOrNull())
        .filterNotNull()
        .maxOrNull()
    val averageKw = (if (acCharging) detailAveragePower(event, referenceNow) else event.averagePowerKilowatts)
        .takeIf { it?.isFinite() == true }
    val textMeasurer = rememberTextMeasurer()
    // These are the first and last timestamped samples in list order.
    val profileStart = samples.firstNotNullOfOrNull { it.sampledAt }
    val profileEnd = samples.asReversed().firstNotNullOfOrNull { it.sampledAt }
    // Only an ongoing AC session extends to referenceNow; otherwise a missing endedAt falls back
    // to integratedAt.
    val profileEndValue = event.endedAt
        ?: if (event.charging && acCharging) referenceNow else null
        ?: event.integratedAt
    // The axis spans the earliest of the event start and the first timestamped sample, so samples
    // before startedAt stay on the chart.
    val profileStartValue = listOfNotNull(event.startedAt, profileStart).minOrNull()
    val profileEndValueResolved = listOfNotNull(profileEndValue, profileEnd).maxOrNull()

    Column(Modifier.fillMaxWidth().detailGlass().padding(bottom = 16.dp)) {
        Column(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            MaodouText(
                if (acCharging) "最高功率" else "充电桩输出",
                fontSize = 14.sp,
                color = DetailTitle,
                fontWeight = FontWeight.Medium,
                lineHeight = 17.sp,
                style = DetailTextStyle
            )
            DetailValue(
                value = formatDetailNumber(if (acCharging) peakKw else event.integratedEnergyKilowattHours, 1),
                caption = if (acCharging) {
                    "kW（平均 ${formatDetailNumber(averageKw, 1)} kW）"
                } else {
                    "kWh · 损耗 ${detailDisplayedLoss(event).removeSuffix(" kWh")} kWh"
                }
            )
        }
        Spacer(Modifier.height(4.dp))
        Box(Modifier.fillMaxWidth().height(174.dp), contentAlignment = Alignment.TopStart) {
            Canvas(Modifier.fillMaxSize().semantics { detailPowerChartSemantics(powers, this) }) {
                detailPowerChartDraw(acCharging, powers, averageKw, profileStartValue, profileEndValueResolved, samples, textMeasurer, this)
            }
            if (powers.isEmpty()) {
                MaodouText(
                    "暂无功率样本",
                    Modifier.align(Alignment.Center),
                    DetailMuted,
                    fontSize = 13.sp,
                    style = DetailTextStyle
                )
            }
        }
    }
}

private data class ChartTick(
    val ratio: Float,
    val label: String
)

/** Treats a session as AC charging when its peak power stays at or below 20 kW. */
fun isAcChargingSession(
    session: ChargingEvent,
    samples: List<ChargingSample> = emptyList()
): Boolean {
    val powerSamples = chargingPowerSamples(session, samples)
    /**
     * The telemetry peak is preferred; with no finite peak at all the session counts as not AC.
     */
    val peak = session.telemetry.peakPowerKilowatts?.takeIf { it.isFinite() }
        ?: powerSamples.maxOfOrNull { it.power }.takeIf { it != null && it.isFinite() }
        ?: return false
    // 20 kW is the AC/DC boundary.
    return peak <= 20.0
}

fun detailAveragePower(session: ChargingEvent, referenceNow: Instant): Double? {
    // A finite stored average always wins over the energy-over-time estimate.
    val finalAverage = session.averagePowerKilowatts?.takeIf(Double::isFinite)
    if (finalAverage != null) return finalAverage
    val energy = session.integratedEnergyKilowattHours
    val from = session.startedAt
    // An ongoing session is measured up to referenceNow; a finished one without endedAt falls back
    // to integratedAt.
    val to = session.endedAt ?: if (session.charging) referenceNow else session.integratedAt
    // A zero or negative span yields null, so an end at or before the start never produces a
    // division by zero or a negative average.
    val duration = from?.let { start ->
        to?.toEpochMilli()?.minus(start.toEpochMilli())?.takeIf { it > 0L }
    }
    return if (energy != null && energy.isFinite() && duration != null) {
        // Energy over hours; for example, 11 kWh across 5,400,000 ms (1.5 h) gives about 7.33 kW.
        energy / (Duration.ofMillis(duration).toMillis().toDouble() / 3_600_000.0)
    } else null
}

fun detailDisplayedLoss(session: ChargingEvent): String {
    // Any missing input shows "--" rather than a partial figure.
    val displayedEnergy = displayedChargedEnergy(session) ?: return "--"
    val wallEnergy = session.completionWallEnergyKilowattHours ?: return "--"
    val loss = chargingLossEnergy(wallEnergy, displayedEnergy) ?: return "--"
    return "${formatDetailNumber(loss, 1)} kWh"
}

fun formatDetailNumber(value: Double?, decimals: Int): String =
    when {
        // Null, NaN and infinity all render as "--".
        value == null || !value.isFinite() -> "--"
        // Decimal output uses the default locale, so the separator can differ.
        decimals == 0 -> value.roundToInt().toString()
        else -> "%.${decimals}f".format(value)
    }
