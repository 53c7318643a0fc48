/*
 * Keeps the map view's overlays, markers and camera state between renders so that each update
 * method can compare new input with what is already drawn. Only when the values differ does it
 * touch Baidu overlays. Address-detail routes are matched by id: polylines whose routes are gone
 * are removed, new ones are added, and existing ones are changed in place. The cached route inputs
 * are stored only after the overlays are updated, so each comparison is made against the previous
 * call.
 */
package com.telnovel.tesla.app

import android.content.Context
import androidx.compose.ui.unit.IntSize
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.WidthType
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.ui.theme.MaodouFonts

internal class BaiduMapRenderCache(context: Context) {
    var overlays: List<Any?>? = null
    var routePolyline: Polyline? = null
    var userMarker: Marker? = null
    var userHeadingDegrees: Double? = null
    var stylePath: String? = null
    var routeGeometry: BaiduRouteGradientGeometry? = null
    var camera: BaiduMapCamera? = null
    var pendingCamera: BaiduMapCamera? = null
    var pendingCameraRunnable: Runnable? = null
    var finderMarker = false
    var dashboardViewport: IntSize = IntSize.Zero
    var onCameraSettled: (() -> Unit)? = null
    val parkingMarkers: MutableMap<Marker, AddressPlace> = mutableMapOf()
    val phoneDot = BaiduMapPhoneDot()
    val searchPhoneCamera = AddressSearchPhoneCamera()
    val finderCamera = VehicleFinderMapCamera()
    val roadMarkers = BaiduRoadMarkerRenderer(MaodouFonts.numericTypeface(context))
    private var addressDetailRoutes: BaiduAddressDetailRoutes? = null
    private val addressDetailPolylines = mutableMapOf<String, Polyline>()

    fun resetAddressDetailOverlays() {
        // Only references are dropped and no polyline's remove() is called here. The cache is then
        // null, so the next call with non-null routes creates every polyline again.
        phoneDot.forgetClearedOverlay()
        addressDetailPolylines.clear()
        addressDetailRoutes = null
    }

    fun finishSearchPhoneCenter(view: BaiduMapSurfaceView) {
        // The queued camera runnable is cancelled only while the search-phone camera has a pending
        // center, so other pending camera moves keep running.
        if (searchPhoneCamera.hasPendingCenter) {
            pendingCameraRunnable?.let(view::removeCallbacks)
            pendingCameraRunnable = null
            pendingCamera = null
        }
        searchPhoneCamera.finish()
    }

    fun updateAddressDetailRoutes(
        map: BaiduMap,
        routes: BaiduAddressDetailRoutes?,
        density: Float
    ) {
        // Equal routes skip all work, including when both values are null.
        if (routes == addressDetailRoutes) {
            return
        }
        // Null routes give an empty map, so the removal step below deletes every cached polyline.
        val geometry = routes?.geometry.orEmpty()
        val geometryKeys = geometry.keys
        // Drop polylines whose routes are no longer present
        (addressDetailPolylines.keys - geometryKeys).forEach { id ->
            addressDetailPolylines.remove(id)?.remove()
        }
        geometry.forEach { (id, coordinates) ->
            val style = routes!!.styleForRoute(id)
            val polyline = addressDetailPolylines[id]
            if (polyline == null) {
                val options = PolylineOptions()
                    .points(coordinates.map(MapCoordinate::baiduLatLng))
                    .color(style.color)
                    .width(style.widthDp * density)
                    .widthType(WidthType.PixelWidth)
                    .lineCapType(PolylineOptions.LineCapType.LineCapRound)
                    .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                    .clickable(false)
                    .zIndex(style.zIndex)
                (map.addOverlay(options) as? Polyline)?.let { addressDetailPolylines[id] = it }
            } else {
                // Points are rebuilt only when this id's coordinates differ from the previous
                // routes' coordinates.
                if (addressDetailRoutes?.geometry?.get(id) != coordinates) {
                    polyline.points = coordinates.map(MapCoordinate::baiduLatLng)
                }
                // A changed style resets the color, width and zIndex, while the cap, join and
                // width type set at creation stay the same.
                if (addressDetailRoutes?.styleForRoute(id) != style) {
                    polyline.color = style.color
                    polyline.setWidth(style.widthDp * density)
                    polyline.zIndex = style.zIndex
                }
            }
        }
        addressDetailRoutes = routes
    }

    fun updateRouteWidth(widthPixels: Float, density: Float) {
        val polyline = routePolyline ?: return
        // Changes smaller than a tenth of a dp are ignored. For example, at density 3, a polyline
        // 12.0px wide is not reset to 12.2px, because 0.2 < 0.3.
        if (kotlin.math.abs(polyline.widthFloat - widthPixels) >= density * 0.1f) {
            polyline.setWidth(widthPixels)
        }
    }

    fun updateRouteGeometry(geometry: BaiduRouteGradientGeometry?) {
        val polyline = routePolyline ?: return
        // A null geometry leaves the current route drawing unchanged.
        if (geometry == null || routeGeometry == geometry) {
            return
        }
        // Each color index is looked up in baiduRouteGradientPalette to build the color list that
        // is set alongside the points.
        polyline.setColorList(geometry.colorIndices.map { baiduRouteGradientPalette[it.toInt()] }.toIntArray())
        polyline.points = geometry.points.map(MapCoordinate::baiduLatLng)
        routeGeometry = geometry
    }

    fun updateFinderPhoneDirection(map: BaiduMap) {
        if (!finderMarker) return
        val marker = userMarker ?: return
        // A missing map status counts as no rotation.
        val mapRotationDegrees = map.mapStatus?.rotate?.toDouble() ?: 0.0
        val heading = userHeadingDegrees
        // Without a heading, the marker is rotated as if the heading were 0.
        marker.rotate = finderMapPhoneRotation(heading ?: 0.0, mapRotationDegrees).toFloat()
        // Dim the marker while no heading is known
        marker.alpha = if (heading == null) 0.28f else 1f
    }
}
