package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.util.Locale
import kotlin.math.roundToInt

private val FinderSecondary = MaodouColors.mapOverlaySecondaryText

@Composable
private fun FinderGuardCard(
    title: String,
    detail: String,
    action: String,
    modifier: Modifier,
    onAction: () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaodouColors.primaryBackground.copy(alpha = 0.96f), RoundedCornerShape(18.dp))
            .maodouGlassCard(shape = RoundedCornerShape(18.dp))
            .padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MaodouText(
            text = title,
            color = MaodouColors.primaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        MaodouText(
            text = detail,
            color = FinderSecondary,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            textAlign = TextAlign.Center,
        )
        // clickable comes before padding, so the 8dp padding is part of the tap area.
        MaodouText(
            text = action,
            modifier = Modifier
                .clickable(onClick = onAction)
                .padding(8.dp),
            color = MaodouColors.linkText,
            fontSize = 14.sp,
        )
    }
}

/**
 * Null, NaN, infinite or negative distances give null. Under 1000 m the value is rounded to whole
 * metres, so 999.6 shows as "1000 m". From 1000 m up it shows one decimal in km, e.g. 1534.0 gives
 * "1.5 km". Locale.US keeps the decimal point a dot in every locale.
 */
fun finderDistanceText(distanceMeters: Double?): String? =
    distanceMeters
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?.let { meters ->
            if (meters < 1000.0) "车辆距你 ${meters.roundToInt()} m"
            else "车辆距你 ${"%.1f".format(Locale.US, meters / 1000.0)} km"
        }

/**
 * A usable distance always wins. Otherwise, missing permission or disabled location services
 * prompt the user to enable location. Any other state, including null, shows the updating text.
 */
fun finderDirectionPanelText(
    distanceMeters: Double?,
    phoneLocationAvailability: LocationAvailability?,
): String = finderDistanceText(distanceMeters)
    ?: if (
        phoneLocationAvailability == LocationAvailability.PERMISSION_REQUIRED ||
        phoneLocationAvailability == LocationAvailability.SERVICE_DISABLED
    ) {
        "开启手机定位后可显示寻车方向"
    } else {
        "正在更新手机位置…"
    }

// Technical error texts (HTTP, status codes, client internals) are replaced by the fallback.
fun finderDisplayError(
    message: String?,
    fallback: String = "暂时无法获取车辆位置",
): String {
    val trimmed = message?.trim().orEmpty()
    // Null, empty or whitespace-only messages fall back.
    if (trimmed.isEmpty()) return fallback
    // lowercase() uses the root locale, so matching ignores case the same way everywhere: "HTTP
    // 500" becomes the fallback.
    val normalized = trimmed.lowercase()
    return if (
        listOf("http", "status code", "tfkapiclient", "nsurl").any { token ->
            normalized.contains(token)
        }
    ) {
        fallback
    } else {
        trimmed
    }
}

@Preview(showBackground = true)
@Composable
private fun VehicleFinderPreview() {
    MaodouTheme {
        VehicleFinderScreen(
            vehicle = VehicleSummary(1, "Tesla Model 3", "TESTVIN0000000001", vin = "TESTVIN0000000001"),
            onBack = {},
            onSendVehicleCommand = {},
        )
    }
}
