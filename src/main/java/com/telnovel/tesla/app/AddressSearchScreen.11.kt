package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.NearbyPlaceKind
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

@Composable
private fun AddressQuickAction(
    title: String,
    kind: NearbyPlaceKind,
    enabled: Boolean,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Modifier order matters here. The selection fill uses the same 24dp shape as the glass card,
    // so it stays inside the rounded corners. The click target sits before the padding, so the
    // whole card, padding included, takes taps.
    Column(
        modifier
            .fillMaxHeight()
            .maodouGlassCard(RoundedCornerShape(24.dp), null)
            .background(
                color = if (selected) MaodouColors.segmentedSelection else Color.Transparent,
                shape = RoundedCornerShape(24.dp)
            )
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(vertical = 14.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .graphicsLayer { alpha = if (enabled) 1f else 0.42f }
                .background(
                    color = if (kind == NearbyPlaceKind.PARKING) MaodouColors.blueAccent
                    else MaodouColors.chargingStationAccent,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // Any kind other than PARKING gets the charging color and the bolt, both here and in
            // the circle color above.
            if (kind == NearbyPlaceKind.PARKING) {
                MaodouText(
                    text = "P",
                    color = MaodouColors.primaryText,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 23.sp,
                    style = TextStyle(
                        fontFamily = MaodouFonts.text,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            } else {
                // Lightning bolt icon
                Canvas(modifier = Modifier.size(width = 18.dp, height = 24.dp)) {
                    // The bolt is drawn in fractions of the canvas size, so it scales with the
                    // 18×24dp canvas. For example, the top point lands at 0.62 × 18 ≈ 11.2dp
                    // across, and the lower tip at 0.33 × 18 ≈ 5.9dp at the full 24dp height.
                    val path = Path().apply {
                        moveTo(size.width * 0.62f, 0f)
                        lineTo(size.width * 0.08f, size.height * 0.57f)
                        lineTo(size.width * 0.44f, size.height * 0.57f)
                        lineTo(size.width * 0.33f, size.height)
                        lineTo(size.width * 0.94f, size.height * 0.40f)
                        lineTo(size.width * 0.56f, size.height * 0.40f)
                        close()
                    }
                    drawPath(path = path, color = MaodouColors.primaryText)
                }
            }
        }

        Spacer(Modifier.height(11.dp))

        MaodouText(
            text = title,
            color = MaodouColors.primaryText.copy(alpha = if (enabled) 1f else 0.42f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

@Composable
private fun AddressSearchPlaces(
    places: List<AddressPlace>,
    onAction: (AddressSearchAction) -> Unit,
    showsDistance: Boolean = true
) {
    // Cards appear in list order, and an empty list draws nothing. Each click hands back the exact
    // place it was built from.
    places.forEach { place ->
        AddressSearchPlaceCard(
            place = place,
            showsDistance = showsDistance,
            onClick = { onAction(AddressSearchAction.ChoosePlace(place)) }
        )
    }
}
