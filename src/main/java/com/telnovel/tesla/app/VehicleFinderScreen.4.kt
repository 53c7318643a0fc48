package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.ui.components.FrostedGlassSurface
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.math.roundToInt

private val FinderSecondary = MaodouColors.mapOverlaySecondaryText

private val FinderFaint = MaodouColors.sectionHeaderText

/**
 * Draws the map or the status text, the loading indicator, the direction panel and the
 * notice and error overlays of the finder screen.
 */
@Composable
private fun FinderDirectionSurface(
    state: VehicleFinderUiState,
    vehicleName: String,
    phoneHeading: Double?,
    phoneLocationNotice: String?,
    coordinateAvailable: Boolean,
    mapKey: String,
    dialogBackdropEnabled: Boolean,
    onBackdropSnapshot: (Bitmap) -> Unit,
    backdrop: GraphicsLayer,
    backdropPosition: Offset,
    controlsTopPx: Float?,
    modifier: Modifier,
    onRequestPhoneLocation: () -> Unit,
    onRetry: () -> Unit,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Coordinates failing isValid are treated exactly like missing ones for the map, markers
        // and label.
        val vehicleCoordinate = state.coordinate?.takeIf(MapCoordinate::isValid)
        val phoneCoordinate = state.phoneLocation?.coordinate?.takeIf(MapCoordinate::isValid)
        // Keyed on the vehicle coordinate but only on whether a phone coordinate exists, so phone
        // movement never resets the starting viewport; it is recomputed only when the vehicle
        // position changes or the phone fix appears or disappears. The vehicle position wins when
        // both are present.
        val initialMapViewport = remember(vehicleCoordinate, phoneCoordinate != null) {
            vehicleCoordinate ?: phoneCoordinate
        }
        // A blank map key falls back to the status text even when coordinates exist, which is also
        // what makes the !! below hold.
        val showMap = initialMapViewport != null && mapKey.isNotBlank()
        if (showMap) {
            BaiduMapSurface(
                mapKey,
                initialMapViewport!!,
                Modifier.fillMaxSize(),
                19f,
                phoneCoordinate,
                phoneHeading,
                vehicleCoordinate = vehicleCoordinate,
                vehicleLabel = if (vehicleCoordinate != null) vehicleName else null,
                controlsInset = true,
                controlsTopPx = controlsTopPx,
                mapFramingRevision = state.mapFramingRevision,
                mapReferenceCoordinate = state.mapReferenceCoordinate,
                onBackdropSnapshot = onBackdropSnapshot,
                dialogBackdropEnabled = dialogBackdropEnabled,
                showZoomControls = false,
            )
        } else {
            MaodouText(
                if (mapKey.isBlank()) "地图暂不可用，请稍后重试" else "等待车辆位置",
                color = FinderFaint,
                fontSize = 12.sp,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 16.dp),
            )
        }

        // The large centred spinner is used only while nothing can be drawn yet; once a coordinate
        // exists, loading shows the small top spinner instead so the map stays in view.
        if (state.loadState == VehicleFinderLoadState.LOADING && !coordinateAvailable) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = MaodouColors.primaryText,
                    strokeWidth = 2.dp,
                )
                MaodouText("正在获取车辆位置…", color = FinderSecondary, fontSize = 14.sp)
            }
        } else if (!coordinateAvailable) {
            val placeholder = when (state.loadState) {
                VehicleFinderLoadState.FAILED -> finderDisplayError(state.errorMessage)
                VehicleFinderLoadState.UNAVAILABLE -> "车辆暂未返回可用位置"
                else -> "刷新后查看车辆位置"
            }
            // Only the failed and unavailable states get the wake hint and become tappable to
            // retry; other states just show the placeholder.
            val unavailable = state.loadState == VehicleFinderLoadState.FAILED || state.loadState == VehicleFinderLoadState.UNAVAILABLE
            MaodouText(
                text = if (unavailable) "$placeholder\n唤醒车辆并刷新" else placeholder,
                color = if (unavailable) MaodouColors.linkText else FinderSecondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp,
                modifier = Modifier
                    .clickable(enabled = unavailable, onClick = onRetry)
                    .padding(28.dp),
            )
        } else {
            val panelText = finderDirectionPanelText(state.distanceMeters, state.phoneLocationAvailability)
            val phoneResolving = finderPhoneLocationNeedsResolution(state.phoneLocationAvailability)
            // The panel is skipped when a distance is known and there is no notice, when the phone
            // location still needs resolving (the tappable card below covers that case), or before
            // the controls have been measured, since the offset is taken from controlsTopPx.
            if ((state.distanceMeters != null && phoneLocationNotice == null) || phoneResolving || controlsTopPx == null) {
                // 无需提示、仍需手机定位或控件位置尚未测量时不绘制方向面板。
            } else {
                // Lifted higher when both the panel text and the notice are shown. With
                // controlsTopPx = 1000 and a density of 2.5, 60dp is 150px and the column's top
                // lands at y = 850.
                val directionLift = Dp(if (state.distanceMeters == null && phoneLocationNotice != null) 60f else 40f)
                Column(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset {
                            IntOffset(0, (controlsTopPx - directionLift.toPx()).roundToInt())
                        }
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The panel text is only shown while the distance is unknown; a known distance
                    // leaves only the notice.
                    if (state.distanceMeters == null) {
                        MaodouText(
                            panelText,
                            color = FinderSecondary,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    phoneLocationNotice?.let { notice ->
                        MaodouText(
                            notice,
                            color = FinderSecondary,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            finderLocationNotice(state)?.let { reason ->
                MaodouText(
                    reason,
                    color = MaodouColors.orangeAccent,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(top = 64.dp),
                )
            }
            // Placed at 84dp, below the location notice at 64dp, so both can show at once without
            // overlapping.
            state.errorMessage?.let { failure ->
                MaodouText(
                    finderDisplayError(failure),
                    color = MaodouColors.danger,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(start = 24.dp, top = 84.dp, end = 24.dp),
                )
            }
        }

        // Drawn whether or not a vehicle coordinate is available, so the phone location can be
        // requested on any screen state.
        if (controlsTopPx != null && finderPhoneLocationNeedsResolution(state.phoneLocationAvailability)) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset {
                        // Shifted up by its own 62dp height so the card's bottom edge meets the
                        // top of the controls.
                        IntOffset(0, (controlsTopPx - 62.dp.toPx()).roundToInt())
                    }
                    .width(220.dp)
                    .height(62.dp)
                    .maodouGlassCard(
                        RoundedCornerShape(22.dp),
                        backdrop,
                        backdropPosition,
                        surface = FrostedGlassSurface.Overlay,
                    )
                    .clickable(onClick = onRequestPhoneLocation),
                contentAlignment = Alignment.Center,
            ) {
                MaodouText(
                    text = finderDirectionPanelText(null, state.phoneLocationAvailability),
                    color = MaodouColors.mapOverlayPrimaryText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
        }
        if (state.loadState == VehicleFinderLoadState.LOADING && coordinateAvailable) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 16.dp)
                    .size(20.dp),
                color = MaodouColors.primaryText,
                strokeWidth = 2.dp,
            )
        }
    }
}
