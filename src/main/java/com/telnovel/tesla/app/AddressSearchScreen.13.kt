package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.AddressSuggestion
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.util.Locale
import kotlin.math.ceil

/**
 * Primary text color at half opacity.
 */
private val SearchMuted = MaodouColors.primaryText.copy(alpha = 0.5f)

@Composable
private fun AddressSearchSection(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .maodouGlassCard(shape = RoundedCornerShape(24.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

@Composable
private fun AddressSearchMessage(
    text: String,
    action: String? = null,
    onAction: () -> Unit = {}
) {
    // Keeps the message block at least 110dp tall, centered, even for a single short line.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(
                min = 110.dp
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MaodouText(
            text = text,
            color = SearchMuted,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
        // The tappable action is drawn only when an action label is given.
        if (action != null) {
            MaodouText(
                text = action,
                color = MaodouColors.linkText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clickable(onClick = onAction)
                    .padding(12.dp)
            )
        }
    }
}

// Roughly 350 meters per minute, never less than one minute.
fun estimatedAddressTravelMinutes(distanceMeters: Double): Int =
    maxOf(
        1,
        ceil(
            x = distanceMeters.coerceAtLeast(
                0.0
            ) / 350.0
        ).toInt()
    )

/**
 * Trims both parts, so blank or whitespace-only values count as missing, and falls back to a fixed
 * message when both are missing.
 */
internal fun addressDisplayText(place: AddressPlace): String {
    val address = place.address?.trim().orEmpty()
    val district = place.district?.trim().orEmpty()
    return when {
        address.isEmpty() && district.isEmpty() ->
            "\u5730\u5740\u4fe1\u606f\u4e0d\u8db3"
        address.isEmpty() ->
            district
        district.isEmpty() ->
            address
        // The district is not prefixed twice when the address already begins with it: district "A"
        // with address "AB" gives "AB", while address "B" gives "AB".
        address.startsWith(district) ->
            address
        else ->
            district + address
    }
}

/**
 * Splits whole hours from the remainder, so 135 gives 2 hours and 15 minutes. Only the
 * under-an-hour branch clamps negative input to 0.
 */
fun formatAddressDuration(minutes: Int): String =
    if (minutes >= 60) {
        val hour = (minutes / 60).toString()
        val minute = (minutes % 60).toString()
        hour +
                " \u5c0f\u65f6 " +
                minute +
                " \u5206\u949f"
    } else {
        minutes.coerceAtLeast(0).toString() +
                "\u5206\u949f"
    }

fun formatAddressDistance(meters: Double): String =
    when {
        // NaN, infinite and negative distances render as an empty string rather than a number.
        !meters.isFinite() || meters < 0.0 -> ""
        // From 1000 meters on, shows kilometers rounded to one decimal, so 5860.0 becomes "5.9".
        meters >= 1000.0 ->
            String.format(
                Locale.CHINA,
                "%.1f\u516c\u91cc",
                meters / 1000.0
            )
        else ->
            meters.toInt().toString() +
                    "\u7c73"
    }

@Preview(
    name = "\u5730\u5740\u641c\u7d22 iOS 1:1",
    showBackground = true,
    backgroundColor = 0xFF070B14,
    widthDp = 412,
    heightDp = 917
)
@Composable
private fun AddressSearchIosParityPreview() {
    val center = MapCoordinate(
        latitude = 31.2304,
        longitude = 121.4737,
        system = CoordinateSystem.GCJ02
    )
    // Fills every list in the state, with one result lacking a distance and others at 0.0 and
    // 5860.0 meters.
    val state = AddressSearchUiState(
        query = "\u8d85\u7ea7\u5145\u7535\u7ad9",
        phase = AddressContentPhase.CONTENT,
        selectedCity = "\u4e0a\u6d77\u5e02",
        suggestions = listOf(
            AddressSuggestion(
                id = "tip-1",
                name = "\u7279\u65af\u62c9\u8d85\u7ea7\u5145\u7535\u7ad9\uff08\u5f20\u6c5f\uff09",
                address = "\u6d66\u4e1c\u65b0\u533a\u7956\u51b2\u4e4b\u8def",
                district = "\u4e0a\u6d77\u5e02"
            )
        ),
        recentEntries = listOf(
            AddressSearchHistoryEntry(
                key = "history-1",
                place = AddressPlace(
                    id = "history-1",
                    name = "\u4e0a\u6d77\u5929\u6587\u9986",
                    address = "\u4e0a\u6d77\u5e02\u6d66\u4e1c\u65b0\u533a\u4e34\u6e2f\u5927\u9053",
                    coordinate = center,
                    category = "\u666f\u70b9",
                    distance = null
                )
            )
        ),
        poiResults = listOf(
            AddressPlace(
                id = "poi-preview-1",
                name = "\u7279\u65af\u62c9\u8d85\u7ea7\u5145\u7535\u7ad9\uff08\u5f20\u6c5f\uff09",
                address = "\u4e0a\u6d77\u5e02\u6d66\u4e1c\u65b0\u533a\u7956\u51b2\u4e4b\u8def 2290 \u53f7",
                coordinate = center,
                category = "\u5145\u7535\u7ad9",
                distance = 0.0,
                subtitle = "\u5feb\u5145 12 \u00b7 \u7a7a\u95f2 4"
            ),
            AddressPlace(
                id = "poi-preview-2",
                name = "\u7279\u65af\u62c9\u8d85\u7ea7\u5145\u7535\u7ad9\uff08\u91d1\u6865\uff09",
                address = "\u4e0a\u6d77\u5e02\u6d66\u4e1c\u65b0\u533a\u65b0\u91d1\u6865\u8def",
                coordinate = center.copy(latitude = 31.2500),
                category = "\u5145\u7535\u7ad9",
                distance = 5_860.0,
                subtitle = "\u5feb\u5145 8"
            )
        ),
        locationState = AddressLocationState.AVAILABLE
    )
    MaodouTheme {
        addressSearchIosParityPreviewContent(state)
    }
}
