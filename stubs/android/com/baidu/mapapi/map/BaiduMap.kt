// Stand-in for the Baidu map SDK's map: keeps its camera, overlays, switches and listeners, projects with Web Mercator; draws nothing.
package com.baidu.mapapi.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import com.baidu.mapapi.model.CoordUtil
import com.baidu.mapapi.model.LatLng
import com.baidu.mapsdkplatform.comapi.map.BaseMapInner
import com.baidu.platform.comapi.basestruct.GeoPoint
import kotlin.math.hypot
import kotlin.math.pow

class UiSettings internal constructor() {
    var compassEnabled = true
        private set
    var rotateGestures = true; var overlookingGestures = true; var allGestures = true
    fun setCompassEnabled(v: Boolean) { compassEnabled = v }
    fun setRotateGesturesEnabled(v: Boolean) { rotateGestures = v }
    fun setOverlookingGesturesEnabled(v: Boolean) { overlookingGestures = v }
    fun setAllGesturesEnabled(v: Boolean) { allGestures = v; rotateGestures = v; overlookingGestures = v }
}

/** Screen <-> map conversion: at zoom z one pixel spans 2^(18-z) Mercator metres; rotation and tilt are not applied. */
class Projection internal constructor(private val status: MapStatus, private val width: Int, private val height: Int) {
    private val scale get() = 2.0.pow(18.0 - status.zoom)
    private val anchor get() = status.targetScreen ?: Point(width / 2, height / 2)
    fun fromScreenLocation(p: Point): LatLng {
        val t = CoordUtil.ll2mc(status.target)
        return CoordUtil.mc2ll(GeoPoint(t.latitude - (p.y - anchor.y) * scale, t.longitude + (p.x - anchor.x) * scale))
    }
    fun toScreenLocation(ll: LatLng): Point {
        val t = CoordUtil.ll2mc(status.target); val m = CoordUtil.ll2mc(ll)
        return Point(anchor.x + ((m.longitude - t.longitude) / scale).toInt(), anchor.y - ((m.latitude - t.latitude) / scale).toInt())
    }
}

class BaiduMap internal constructor(private val view: MapView) {
    interface OnMapClickListener { fun onMapClick(point: LatLng); fun onMapPoiClick(poi: MapPoi) }
    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng) }
    fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
    fun interface OnMapTouchListener { fun onTouch(event: MotionEvent) }
    fun interface OnMapLoadedCallback { fun onMapLoaded() }
    fun interface OnMapRenderCallback { fun onMapRenderFinished() }
    fun interface OnMapTileLoadedCallback { fun onMapTileLoaded() }
    fun interface SnapshotReadyCallback { fun onSnapshotReady(bitmap: Bitmap) }
    interface OnMapStatusChangeListener {
        fun onMapStatusChangeStart(status: MapStatus)
        fun onMapStatusChangeStart(status: MapStatus, reason: Int)
        fun onMapStatusChange(status: MapStatus)
        fun onMapStatusChangeFinish(status: MapStatus)
    }

    private val baseMapInner = BaseMapInner()
    val uiSettings = UiSettings()
    var mapStatus: MapStatus = MapStatus.Builder().build()
        private set
    val overlays = ArrayList<Overlay>()
    val switches = HashMap<String, Any>()
    var padding = intArrayOf(0, 0, 0, 0)
        private set
    var minZoom = 4f; var maxZoom = 21f
    val glMapView: View = view.surface
    val mapTextureView: TextureView? = null
    val projection: Projection? get() = Projection(mapStatus, view.width, view.height)

    internal var clickListener: OnMapClickListener? = null
    internal var longClickListener: OnMapLongClickListener? = null
    internal val markerClickListeners = ArrayList<OnMarkerClickListener>()
    internal var touchListener: OnMapTouchListener? = null
    private var statusListener: OnMapStatusChangeListener? = null
    private var loadedCallback: OnMapLoadedCallback? = null
    private var renderCallback: OnMapRenderCallback? = null
    private var tileCallback: OnMapTileLoadedCallback? = null
    internal var loaded = false

    fun setMapStatus(update: MapStatusUpdate) {
        val next = update.apply(mapStatus, view.width, view.height)
        mapStatus = MapStatus.Builder(next).zoom(next.zoom.coerceIn(minZoom, maxZoom)).build()
        // Start, change and finish all fire together for each change, while the SDK keeps calling
        // onMapStatusChange while the camera is moving.
        statusListener?.run { onMapStatusChangeStart(mapStatus); onMapStatusChangeStart(mapStatus, 3); onMapStatusChange(mapStatus); onMapStatusChangeFinish(mapStatus) }
    }
    /**
     * durationMs is ignored here and the change takes effect at once, while the SDK animates the
     * camera over that time.
     */
    fun animateMapStatus(update: MapStatusUpdate, durationMs: Int) = setMapStatus(update)
    fun animateMapStatus(update: MapStatusUpdate) = setMapStatus(update)
    fun setViewPadding(left: Int, top: Int, right: Int, bottom: Int) { padding = intArrayOf(left, top, right, bottom) }
    fun setMaxAndMinZoomLevel(max: Float, min: Float) { maxZoom = max; minZoom = min }

    fun addOverlay(options: OverlayOptions): Overlay = options.newOverlay().also {
        it.zIndex = options.zIndex; it.map = this; overlays.add(it)
    }
    internal fun removeOverlay(overlay: Overlay) { overlays.remove(overlay) }
    fun clear() { overlays.toList().forEach { it.map = null }; overlays.clear() }

    /**
     * Only the plain child views are drawn into the bitmap, so it holds no map imagery, unlike the
     * SDK, which captures the rendered map.
     */
    fun snapshot(callback: SnapshotReadyCallback) {
        view.post {
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            callback.onSnapshotReady(bitmap)
        }
    }

    fun setOnMapClickListener(l: OnMapClickListener?) { clickListener = l }
    fun setOnMapLongClickListener(l: OnMapLongClickListener?) { longClickListener = l }
    fun setOnMarkerClickListener(l: OnMarkerClickListener?) { markerClickListeners.clear(); l?.let(markerClickListeners::add) }
    fun removeMarkerClickListener(l: OnMarkerClickListener) { markerClickListeners.remove(l) }
    fun setOnMapStatusChangeListener(l: OnMapStatusChangeListener?) { statusListener = l }
    fun setOnMapTouchListener(l: OnMapTouchListener?) { touchListener = l }
    fun setOnMapLoadedCallback(c: OnMapLoadedCallback?) { loadedCallback = c; if (loaded) view.post { c?.onMapLoaded() } }
    fun setOnMapRenderCallbadk(c: OnMapRenderCallback?) { renderCallback = c }
    fun setOnMapTileLoadedCallback(c: OnMapTileLoadedCallback?) { tileCallback = c }

    /**
     * Render and tile callbacks fire on each layout with a non-zero size, not when frames are
     * drawn or tiles arrive, because nothing is rendered or fetched here.
     */
    internal fun onLaidOut() {
        val first = !loaded
        loaded = true
        if (first) loadedCallback?.onMapLoaded()
        renderCallback?.onMapRenderFinished()
        tileCallback?.onMapTileLoaded()
    }

    /** The topmost clickable marker within [radiusPx] of [x],[y]. */
    internal fun markerAt(x: Float, y: Float, radiusPx: Float): Marker? = overlays.filterIsInstance<Marker>()
        .filter { it.isClickable && it.position != null }
        .sortedByDescending { it.zIndex }
        .firstOrNull { m -> (m.fixedScreenPosition ?: projection!!.toScreenLocation(m.position!!)).let { hypot(it.x - x, it.y - y) <= radiusPx } }

    /**
     * Traffic, heat map, POI, indoor and building switches only record a value in this map here,
     * while the SDK shows or hides those layers.
     */
    private fun switch(name: String, value: Any) { switches[name] = value }
    fun setMyLocationEnabled(v: Boolean) = switch("myLocation", v)
    fun showMapPoi(v: Boolean) = switch("mapPoi", v)
    fun setDotPoiShowEnable(v: Boolean) = switch("dotPoi", v)
    fun showMapIndoorPoi(v: Boolean) = switch("indoorPoi", v)
    fun setIndoorEnable(v: Boolean) = switch("indoor", v)
    fun setPoiTagEnable(type: PoiTagType, v: Boolean) = switch("poiTag$type", v)
    fun showOperateLayer(v: Boolean) = switch("operateLayer", v)
    fun showOperatePoiLayer(v: Boolean) = switch("operatePoiLayer", v)
    fun setFontSizeLevel(v: Int) = switch("fontSize", v)
    fun setBuildingsEnabled(v: Boolean) = switch("buildings", v)
    fun set3DModelEnable(v: Boolean) = switch("3dModel", v)
    fun setDEMEnable(v: Boolean) = switch("dem", v)
    fun setTrafficEnabled(v: Boolean) = switch("traffic", v)
    fun showTrafficUGCMap(v: Boolean) = switch("trafficUgc", v)
    fun setBaiduHeatMapEnabled(v: Boolean) = switch("heatMap", v)
}
