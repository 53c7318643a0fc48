package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.NearbyPlaceKind
import com.telnovel.tesla.ui.theme.MaodouColors

// Home draws a house outline; any other kind draws a building with window cut-outs.
private fun DrawScope.drawSavedPlaceIcon(kind: AddressSavedPlaceKind) {
    // Every point is a fraction of the draw size, so the icon scales with whatever size the caller
    // gives it.
    val w = size.width; val h = size.height
    val path = Path()
    if (kind == AddressSavedPlaceKind.HOME) {
        path.moveTo(0f, h * .46f); path.lineTo(w * .5f, h * .04f); path.lineTo(w, h * .46f)
        path.lineTo(w * .85f, h * .46f); path.lineTo(w * .85f, h * .94f); path.lineTo(w * .6f, h * .94f)
        path.lineTo(w * .6f, h * .62f); path.lineTo(w * .4f, h * .62f); path.lineTo(w * .4f, h * .94f)
        path.lineTo(w * .15f, h * .94f); path.lineTo(w * .15f, h * .46f); path.close()
    } else {
        // Even-odd filling turns each window rectangle, which lies inside the main block, into a
        // hole. The two block rectangles only share the edge at 72% width, so both stay filled.
        path.fillType = PathFillType.EvenOdd
        path.addRect(Rect(w * .12f, h * .08f, w * .72f, h * .94f))
        path.addRect(Rect(w * .72f, h * .38f, w * .94f, h * .94f))
        repeat(2) { col -> repeat(3) { row ->
            val x = w * (.25f + col * .23f); val y = h * (.24f + row * .21f)
            path.addRect(Rect(x, y, x + w * .11f, y + h * .11f))
        }}
    }
    drawPath(path, MaodouColors.lightBackground)
}

@Composable
private fun AddressQuickActions(state: AddressSearchUiState, onAction: (AddressSearchAction) -> Unit) {
    // Nearby lookups are offered only outside the loading phase.
    val canOpenNearby = state.phase != AddressContentPhase.LOADING
    Row(
        modifier = Modifier.fillMaxWidth().height(116.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AddressQuickAction(
            "附近停车场",
            NearbyPlaceKind.PARKING,
            canOpenNearby,
            state.nearbyKind == NearbyPlaceKind.PARKING,
            Modifier.weight(1f),
        ) { onAction(AddressSearchAction.LoadNearby(NearbyPlaceKind.PARKING)) }
        AddressQuickAction(
            "附近充电站",
            NearbyPlaceKind.CHARGING_STATION,
            canOpenNearby,
            state.nearbyKind == NearbyPlaceKind.CHARGING_STATION,
            Modifier.weight(1f),
        ) { onAction(AddressSearchAction.LoadNearby(NearbyPlaceKind.CHARGING_STATION)) }
    }
}
