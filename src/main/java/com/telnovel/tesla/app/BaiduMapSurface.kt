package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.PoiTagType
import com.baidu.mapapi.model.LatLng
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate
import java.util.WeakHashMap

private const val AddressDetailPinZIndex = 3
/**
 * One below the pin so the pin is drawn over the phone dot where they overlap.
 */
private const val AddressDetailPhoneDotZIndex = AddressDetailPinZIndex - 1

/**
 * Keyed weakly by map so a stored capture never keeps a released BaiduMap alive; its entry is
 * dropped once that map is collected.
 */
private val baiduBackdropCaptures = WeakHashMap<BaiduMap, MapBackdropCapture<Bitmap>>()
/**
 * Bound to the main looper, so posted work runs on the UI thread.
 */
private val baiduBackdropMainHandler = Handler(Looper.getMainLooper())

fun baiduMapPickerRenderer(key: String): @Composable (
    modifier: Modifier,
    state: MapPickerRenderState,
    onLongPress: (MapPickerCoordinate) -> Unit,
) -> Unit = { modifier, state, onLongPress ->
    BaiduMapSurface(
        key = key,
        coordinate = MapCoordinate(
            state.centerCoordinate.latitude,
            state.centerCoordinate.longitude,
            CoordinateSystem.WGS84,
        ),
        modifier = modifier,
        zoom = if (state.visibleDistanceMeters <= 3_000) 15f else 14f,
        userCoordinate = state.userCoordinate?.let { coordinate ->
            MapCoordinate(coordinate.latitude, coordinate.longitude, CoordinateSystem.WGS84)
        },
        selectedCoordinate = state.selectedCoordinate?.let { coordinate ->
            MapCoordinate(
                coordinate.latitude,
                coordinate.longitude,
                CoordinateSystem.WGS84,
                coordinate.countryCode,
            )
        },
        onCoordinate = remember(onLongPress) {
            { coordinate: MapCoordinate ->
                onLongPress(
                    MapPickerCoordinate(
                        coordinate.latitude,
                        coordinate.longitude,
                        coordinate.countryCode,
                    ),
                )
            }
        },
    )
}

/**
 * Baidu's LatLng takes the coordinate only after baiduMapCoordinate() has converted it, so callers
 * can pass any system.
 */
internal fun MapCoordinate.baiduLatLng(): LatLng {
    val mapCoordinate = baiduMapCoordinate()
    return LatLng(mapCoordinate.latitude, mapCoordinate.longitude)
}

// Turns off POIs, extra layers and overlays for a plain dashboard map.
private fun BaiduMap.applyDashboardMapDetails() {
    showMapPoi(false)
    setDotPoiShowEnable(false)
    showMapIndoorPoi(false)
    setIndoorEnable(false)
    setPoiTagEnable(PoiTagType.All, false)
    showOperateLayer(false)
    showOperatePoiLayer(false)
    setFontSizeLevel(0)
    setBuildingsEnabled(false)
    set3DModelEnable(false)
    setDEMEnable(false)
    setTrafficEnabled(false)
    showTrafficUGCMap(false)
    setBaiduHeatMapEnabled(false)
}

private fun LatLng.legacyWgs84Coordinate(): MapCoordinate {
    val coordinate = MapCoordinate(
        latitude = latitude,
        longitude = longitude,
        system = legacyBaiduCoordinateSystem(latitude, longitude),
    )
    // Already WGS84 needs no conversion; otherwise the point is converted from whichever system
    // legacyBaiduCoordinateSystem picked for this position.
    if (coordinate.system == CoordinateSystem.WGS84) return coordinate
    return CoordinateTransforms.convert(coordinate, CoordinateSystem.WGS84)
}

internal val BaiduMapRouteColor = Color(0xFF2D97FF)
