package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingSample
import com.telnovel.tesla.model.ChargingSessionDetail
import com.telnovel.tesla.model.ChargingTelemetry
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.time.Instant

fun detailDisplayedLoss(session: ChargingEvent): String {
    // The stored loss only decides whether anything shows. It must be finite and not negative,
    // otherwise "--".
    val lossValue = session.lossEnergyKilowattHours
        ?.takeIf { it.toDouble().isFinite() && it.toDouble() >= 0.0 }
        ?: return "--"
    val used = formatDetailNumber(session.integratedEnergyKilowattHours, 1)
        .toBigDecimalOrNull() ?: return "--"
    val billed = formatDetailNumber(session.energyKilowattHours, 1)
        .toBigDecimalOrNull() ?: return "--"
    // Loss is recomputed from the one-decimal strings of used and billed energy, so it matches the
    // two figures shown. For example, "42.0" minus "40.4" gives "1.6 kWh". BigDecimal avoids a
    // result like 1.5999999.
    val displayedLoss = used.subtract(billed)
    // A negative difference, where billed exceeds used, shows "--" instead of a minus value.
    return if (displayedLoss.signum() >= 0) {
        "${displayedLoss.toPlainString()} kWh"
    } else {
        "--"
    }
}
private fun detailTelemetryNumber(session: ChargingEvent, bucket: String, field: String): Double? {
    // Non-numeric values and NaN or infinite numbers both come back as null.
    val value = detailTelemetryValue(session, bucket, field) as? Number ?: return null
    return value.toDouble().takeIf { it.isFinite() }
}
private fun detailTelemetryValue(session: ChargingEvent, bucket: String, field: String): Any? {
    val sourceBucket = session.telemetry.values[bucket]
    // A missing bucket, or one that is not a map, yields null instead of failing.
    return when (sourceBucket) {
        is Map<*, *> -> sourceBucket[field]
        else -> null
    }
}
// Strips a leading country / province / city / district prefix from a Chinese address,
// falling back to the original value when nothing would remain.
fun trimAdministrativePrefix(value: String): String {
    val trimmed = value.trim()
    // Lazy quantifiers take the shortest name before each suffix. For example, "示例省示例市示例区示例路1号"
    // becomes "示例路1号".
    val withoutPrefix = Regex(
        """^(?:中国)?(?:(?:[\p{IsHan}]{2,8}?省|内蒙古自治区|广西壮族自治区|西藏自治区|宁夏回族自治区|新疆维吾尔自治区)(?:[\p{IsHan}]{2,12}?(?:市|自治州|地区|盟))?|(?:北京市|天津市|上海市|重庆市)|[\p{IsHan}]{2,8}?市)(?:[\p{IsHan}]{2,10}?(?:区|县|市|旗))?""",
    ).replace(trimmed, "").trim()
    return withoutPrefix.ifBlank { value }
}
@Preview(showBackground = true)
@Composable
private fun ChargingDetailIosParityPreview() {
    val startedAt = Instant.parse("2026-10-08T16:00:00Z")
    // Remembered so the sample session and detail are not rebuilt on every recomposition.
    val previewSession = remember {
        ChargingEvent(
            "chg_preview_1009",
            startedAt,
            startedAt.plusSeconds(20_220),
            null,
            40.4,
            42.0,
            startedAt.plusSeconds(20_220),
            7.2,
            0.0,
            null,
            0.3,
            12.1,
            "manual",
            "CNY",
            "示例省示例市示例区示例路1号",
            "毛豆 3",
            "EXAMPLEVIN0000001",
            false,
            "ac",
            Instant.parse("2026-10-08T21:37:00Z"),
            "Complete",
            "completed",
            false,
            false,
            ChargingTelemetry(
                22.4,
                78.6,
                78.6,
                40.4,
                0.0,
                263.0,
                7.1,
                0.0,
                724.0,
                "mcsinglewirecan",
                "Tesla",
                mapOf(
                    "start" to mapOf("RatedRange" to 64.001_232_800_445_4),
                    "latest" to mapOf(
                        "RatedRange" to 227.421_856_358_864_2,
                        "ChargeLimitSoc" to 80.0,
                    ),
                ),
            ),
        )
    }
    val detail = remember {
        ChargingSessionDetail(
            previewSession,
            listOf(
                ChargingSample(1, startedAt, startedAt, "ac", 6.1),
                ChargingSample(2, startedAt.plusSeconds(3_000), null, "ac", 5.8),
                ChargingSample(3, startedAt.plusSeconds(8_000), null, "ac", 4.4),
                ChargingSample(4, startedAt.plusSeconds(14_000), null, "ac", 2.2),
                ChargingSample(
                    5,
                    startedAt.plusSeconds(20_220),
                    null,
                    "ac",
                    0.0,
                ),
            ),
            null,
            false,
            Instant.parse("2026-10-08T21:37:00Z"),
        )
    }

    MaodouTheme {
        // Remembered lambdas keep the same identity across recompositions.
        val onNavigateRef = remember {
            { _: AppRoute -> Unit }
        }
        val actions = ChargingFeatureAdapter(onNavigateRef)
        val onRefreshRef = remember {
            { Unit }
        }

        ChargingDetailFeatureScreen(
            ChargingDetailUiState(
                previewSession.eventId,
                ChargingContentPhase.CONTENT,
                detail,
            ),
            actions,
            onRefreshRef,
        )
    }
}
private fun MutableState<Instant>.setChargingDetailInstant(value: Instant) {
    this.value = value
}
private fun MutableState<DetailPricingField?>.setChargingDetailPricingField(value: DetailPricingField?) {
    this.value = value
}
private fun MutableState<String>.setPricingEditorText(value: String) {
    this.value = value
}
private fun MutableState<String>.setPricingEditorNote(value: String) {
    this.value = value
}
