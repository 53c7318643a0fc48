package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.ui.components.MaodouGlassCard
import java.util.Locale

@Composable
private fun BoxWithConstraintsScope.OtherVehicleMapCardContent(
    uiState: AppUiState,
    onNavigate: (AppRoute) -> Unit,
    acceptance: OtherVehicleRootAcceptance?,
    onAddressAction: (AddressSavedPlaceKind) -> Unit,
    homeCardState: State<*>,
    secondCardState: State<*>,
) {
    // When the acceptance flag reports no fix, the vehicle position is dropped, so no marker is
    // placed and the map keeps its previous center.
    val vehicleCoordinate = if (acceptance?.mapNoFix == true) {
        null
    } else {
        // The system name is matched without regard to case, and any unrecognised name is treated
        // as WGS84. Coordinates that fail isValid become null.
        uiState.themeData.currentLocation?.let { location ->
            val system = when (location.coordinateSystem.lowercase(Locale.ROOT)) {
                "bd09", "bd09ll" -> CoordinateSystem.BD09
                "gcj02" -> CoordinateSystem.GCJ02
                else -> CoordinateSystem.WGS84
            }
            MapCoordinate(
                latitude = location.latitude,
                longitude = location.longitude,
                system = system,
            ).takeIf { it.isValid }
        }
    }
    // Keeps the last map center so the map does not jump back when the vehicle fix is lost.
    val mapSelectedCoordinate = remember { mutableStateOf<MapCoordinate?>(null) }
    val mapCenter = otherVehicleHomeMapCenter(mapSelectedCoordinate.value, vehicleCoordinate)
    // The center is stored after the composition is applied, so the next pass gives the previous
    // center to otherVehicleHomeMapCenter.
    SideEffect { mapSelectedCoordinate.value = mapCenter }
    BaiduMapSurface(
        apiKey = uiState.appConfig.string("baidu_map_android_ak"),
        center = mapCenter ?: MapCoordinate(35.0, 104.0, CoordinateSystem.WGS84),
        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)),
        zoomLevel = if (mapCenter != null) 14f else 4f,
        vehicleCoordinate = vehicleCoordinate,
        showVehicleMarker = true,
    )

    // This box is drawn after the map, so taps on the map open address search. The cards come
    // later and take their own taps.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onNavigate(AppRoute.AddressSearch) },
    )

    // Two cards share the row with a 22.dp gap, each at most 95.dp wide.
    val cardWidth = minOf(95.dp, ((maxWidth - 22.dp) / 2f).coerceAtLeast(0.dp))
    // For example, a maxWidth of 180.dp gives each card (180 - 22) / 2 = 79.dp. At 300.dp, each
    // card is capped at 95.dp.
    Row(
        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        MaodouGlassCard(
            modifier = Modifier.width(cardWidth).height(44.dp)
                .clickable { onAddressAction(AddressSavedPlaceKind.HOME) },
            shape = RoundedCornerShape(22.dp),
        ) {
            homeCardContent(homeCardState)
        }
        MaodouGlassCard(
            modifier = Modifier.width(cardWidth).height(44.dp)
                .clickable { dispatchSecondCardClick(onAddressAction) },
            shape = RoundedCornerShape(22.dp),
        ) {
            secondCardContent(secondCardState)
        }
    }
}
