/*
 * Hosts a MapLibre map that loads a remote dark style, draws routes, a user dot, parking markers
 * and a destination pin from overlay data, and reports LOADING, READY or ERROR through onStatus.
 * Callers push state through update. It reloads the style only when the retry number changes,
 * redraws the overlays only when they differ, and moves the camera when the viewport or the
 * selected route changes. Style loads, tile errors and render events feed shared flags that decide
 * the reported status. If the style fails or takes too long, a bare local style replaces it so the
 * overlays still appear. After release, the released flag makes every pending callback do nothing.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.telnovel.tesla.R
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import kotlin.math.roundToInt
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.tile.TileOperation
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString

/**
 * Runs its own MapView lifecycle: init calls create, start and resume straight away, and release
 * calls pause, stop and destroy.
 */
internal class MapLibreAddressView(
    context: Context,
    options: MapLibreMapOptions,
    private val onStatus: (MapLibreAddressStatus) -> Unit,
    private val onLongPress: (MapCoordinate) -> Boolean,
    private val onParkingClick: (AddressPlace) -> Boolean,
    private val snapshot: () -> ((Bitmap) -> Unit)?
) : MapView(context, options) {
    private val density = resources.displayMetrics.density
    private var map: MapLibreMap? = null
    private var style: Style? = null
    private var viewport: MapLibreAddressViewport? = null
    private var overlays: MapLibreAddressOverlays? = null
    private var retry = 0
    /**
     * Starts at -1 so that it never equals the initial retry of 0, which lets the first loadStyle
     * call always set a style.
     */
    private var styledRetry = -1
    private var fullyRendered = false
    private val failedTiles = mutableSetOf<MapLibreTile>()
    private var styleFailed = false
    private var fallbackRequested = false
    private var snapshotPending = false
    private var released = false
    private val tileTimeout = Runnable { if (!released && failedTiles.isNotEmpty()) onStatus(MapLibreAddressStatus.ERROR) }
    private val loadingTimeout = Runnable { if (!released && !fullyRendered) showLoadError() }

    init {
        OpenFreeMapHttp.start(); onCreate(null); onStart(); onResume()
        // The retry is captured before posting, so a failure report that arrives after a newer
        // style request started is ignored.
        addOnDidFailLoadingMapListener { val failedRetry = styledRetry; post { if (!released && failedRetry == styledRetry) showLoadError() } }
        addOnRenderErrorListener { if (!released) onStatus(MapLibreAddressStatus.ERROR) }
        addOnTileActionListener { operation, x, y, z, wrap, overscaledZ, source ->
            if (released || source != "openmaptiles") return@addOnTileActionListener
            val tile = MapLibreTile(x, y, z, wrap, overscaledZ)
            // Tiles that keep failing for a while report an error; a later successful parse clears them.
            when (operation) {
                // The timeout is scheduled only when the set goes from empty to one tile. If any
                // tile is still failing 2 seconds later, tileTimeout reports ERROR.
                TileOperation.Error -> if (failedTiles.add(tile) && failedTiles.size == 1) postDelayed(tileTimeout, 2_000L)
                TileOperation.EndParse,
                TileOperation.Cancelled -> if (failedTiles.remove(tile)) reportMapReady()
                else -> Unit
            }
        }
        addOnDidFinishRenderingMapListener { full -> if (!released && full && style != null) { fullyRendered = true; removeCallbacks(loadingTimeout); reportMapReady() } }
        addOnDidBecomeIdleListener { takeBackdropSnapshot() }
        getMapAsync { mapLibreMap ->
            if (released) return@getMapAsync
            map = mapLibreMap
            // wrap() normalises the longitude before the coordinate is checked. An invalid point
            // returns false, so the long press is not consumed.
            mapLibreMap.addOnMapLongClickListener { point -> val position = point.wrap(); val coordinate = MapCoordinate(position.latitude, position.longitude, CoordinateSystem.WGS84); if (!released && coordinate.isValid) onLongPress(coordinate) else false }
            mapLibreMap.addOnMapClickListener { point ->
                if (released || style == null) return@addOnMapClickListener false
                // Reads the "index" number that renderOverlays stores on each parking feature, and
                // uses it to map the tapped symbol back to its position in overlays.parking.
                val index = mapLibreMap.queryRenderedFeatures(mapLibreMap.projection.toScreenLocation(point), "maodou-parking").firstOrNull()?.getNumberProperty("index")?.toInt()
                // getOrNull returns null for an index that is outside the current parking list.
                val marker = index?.let { overlays?.parking?.getOrNull(it) }
                marker?.let { onParkingClick(it.place) } ?: false
            }
            loadStyle(); placeCamera()
        }
    }

    fun update(nextViewport: MapLibreAddressViewport, nextOverlays: MapLibreAddressOverlays, nextRetry: Int) {
        // The camera also moves when only the selected route changes, because placeCamera fits the
        // view to that route's points.
        val cameraChanged = nextViewport != viewport || nextOverlays.selectedRoute != overlays?.selectedRoute
        val overlaysChanged = nextOverlays != overlays
        viewport = nextViewport; overlays = nextOverlays; retry = nextRetry
        // loadStyle returns early unless nextRetry differs from the last styled retry, so a caller
        // forces a style reload by passing a new retry value.
        loadStyle(); if (overlaysChanged) renderOverlays(); if (cameraChanged) placeCamera()
    }

    /**
     * Posted so that placeCamera runs after layout, when width and height are known; placeCamera
     * does nothing while either is zero.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); post { if (!released) placeCamera() } }

    private fun loadStyle() {
        val mapLibreMap = map ?: return
        val requestedRetry = retry
        if (styledRetry == requestedRetry) return
        // Clears all per-load state and starts a 12-second loadingTimeout. If no full render
        // arrives in that time, showLoadError switches to the fallback style.
        styledRetry = requestedRetry; style = null; styleFailed = false; fallbackRequested = false; fullyRendered = false; failedTiles.clear(); removeCallbacks(tileTimeout); removeCallbacks(loadingTimeout); onStatus(MapLibreAddressStatus.LOADING); postDelayed(loadingTimeout, 12_000L)
        mapLibreMap.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/dark")) { loadedStyle ->
            if (!released && requestedRetry == styledRetry && !fallbackRequested) { style = loadedStyle; installOverlays(loadedStyle); renderOverlays() }
        }
    }

    private fun showLoadError() {
        onStatus(MapLibreAddressStatus.ERROR)
        removeCallbacks(loadingTimeout)
        // Only reports the error when a style is already in place or the fallback has already been
        // requested, so the fallback is set at most once per retry.
        if (style != null || fallbackRequested) return
        val mapLibreMap = map ?: return
        val currentRetry = styledRetry
        // styleFailed stays true until the next loadStyle, which keeps reportMapReady from
        // reporting READY and blocks backdrop snapshots while the fallback is shown.
        styleFailed = true
        fallbackRequested = true
        // Plain dark background so the overlays can still be shown without the remote style.
        mapLibreMap.setStyle(Style.Builder().fromJson("""{"version":8,"sources":{},"layers":[{"id":"background","type":"background","paint":{"background-color":"#161718"}}]}""")) { loadedStyle ->
            if (!released && currentRetry == styledRetry) {
                style = loadedStyle
                installOverlays(loadedStyle)
                renderOverlays()
            }
        }
    }

    /**
     * READY needs a full render, no style failure and no failing tiles. A tile error that clears
     * later gets a second chance through the tile listener.
     */
    private fun reportMapReady() { if (fullyRendered && !styleFailed && failedTiles.isEmpty()) onStatus(MapLibreAddressStatus.READY) }
    /**
     * snapshotPending stops a second snapshot from starting while one is in flight. The conditions
     * are checked again when the bitmap arrives, because the map may have been released or failed
     * in the meantime.
     */
    private fun takeBackdropSnapshot() { val mapLibreMap = map ?: return; if (released || !fullyRendered || styleFailed || snapshotPending || snapshot() == null) return; snapshotPending = true; mapLibreMap.snapshot { bitmap -> snapshotPending = false; if (!released && fullyRendered && !styleFailed) snapshot()?.invoke(bitmap) } }

    private fun placeCamera() {
        val mapLibreMap = map ?: return
        val currentViewport = viewport ?: return
        if (width <= 0 || height <= 0) return
        // Left inset is capped at 75% of the width. For example, a width of 1000 px with left 0.9
        // gives 750 px.
        val left = (width * currentViewport.left.coerceIn(0f, 0.75f)).roundToInt()
        val top = (height * currentViewport.top.coerceIn(0f, 0.2f)).roundToInt()
        // The cap on bottom depends on top, so the two together never exceed 85% of the height.
        // For example, with a height of 1000 and top 0.1, top is 100 px and bottom is at most 750
        // px.
        val bottom = (height * currentViewport.bottom.coerceIn(0f, 0.85f - top.toFloat() / height)).roundToInt()
        val padding = (8f * density).roundToInt()
        mapLibreMap.uiSettings.setAttributionMargins(padding, padding, padding, bottom + padding)
        // The viewport centre is added to the route points. With more than one distinct point the
        // camera fits their bounds; otherwise it centres on the viewport at its zoom level.
        val points = (overlays?.selectedRoute.orEmpty().map { it.latLng() } + currentViewport.center).distinct()
        mapLibreMap.moveCamera(
            if (points.size > 1) CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(points).build(), left + padding, top + padding, padding, bottom + padding)
            else CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(currentViewport.center).zoom(currentViewport.zoom).padding(left.toDouble(), top.toDouble(), 0.0, bottom.toDouble()).build())
        )
    }

    private fun installOverlays(loadedStyle: Style) {
        // Sources are added before the layers that reference them by the same ids.
        listOf("maodou-alternate-route", "maodou-selected-route", "maodou-user", "maodou-parking", "maodou-destination").forEach { loadedStyle.addSource(GeoJsonSource(it)) }
        // Layers are added in drawing order: alternate routes sit beneath the selected route, then
        // the user dot, then parking, with the destination on top.
        listOf("maodou-alternate-route" to BaiduAddressDetailRouteStyle.ALTERNATE, "maodou-selected-route" to BaiduAddressDetailRouteStyle.SELECTED).forEach { (id, spec) ->
            loadedStyle.addLayer(LineLayer(id, id).withProperties(PropertyFactory.lineColor(spec.color), PropertyFactory.lineWidth(spec.widthDp), PropertyFactory.lineCap(Property.LINE_CAP_ROUND), PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)))
        }
        loadedStyle.addLayer(CircleLayer("maodou-user", "maodou-user").withProperties(PropertyFactory.circleRadius(5f), PropertyFactory.circleColor(Color.rgb(45, 151, 255)), PropertyFactory.circleStrokeColor(Color.WHITE), PropertyFactory.circleStrokeWidth(2f)))
        val parkingBitmap = parkingMarkerBitmap(density)
        val destinationBitmap = BitmapFactory.decodeResource(resources, R.drawable.map_address_destination)
        loadedStyle.addImage("maodou-parking", parkingBitmap); loadedStyle.addImage("maodou-destination", destinationBitmap)
        parkingBitmap.recycle(); destinationBitmap.recycle()
        loadedStyle.addLayer(SymbolLayer("maodou-parking", "maodou-parking").withProperties(PropertyFactory.iconImage("maodou-parking"), PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true)))
        loadedStyle.addLayer(SymbolLayer("maodou-destination", "maodou-destination").withProperties(PropertyFactory.iconImage("maodou-destination"), PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM), PropertyFactory.iconOffset(arrayOf(0f, 11.111115f))))
    }

    private fun renderOverlays() {
        // Does nothing until both overlays and a loaded style exist, so the load callbacks in
        // loadStyle and showLoadError call it again once a style arrives.
        val currentOverlays = overlays ?: return; val loadedStyle = style ?: return
        // Routes with fewer than two distinct points cannot form a line and are skipped.
        val routeFeatures = currentOverlays.routes.mapNotNull { (id, route) -> route.takeIf { it.distinct().size >= 2 }?.let { id to Feature.fromGeometry(LineString.fromLngLats(it.map { point -> point.geoPoint() })) } }
        // The route whose id equals selectedRouteId goes to the selected layer and every other
        // route goes to the alternate layer. If no id matches, all routes draw as alternates.
        setFeatures(loadedStyle, "maodou-alternate-route", routeFeatures.filter { it.first != currentOverlays.selectedRouteId }.map { it.second })
        setFeatures(loadedStyle, "maodou-selected-route", routeFeatures.filter { it.first == currentOverlays.selectedRouteId }.map { it.second })
        setFeatures(loadedStyle, "maodou-user", listOfNotNull(currentOverlays.user?.let { Feature.fromGeometry(it.geoPoint()) }))
        setFeatures(loadedStyle, "maodou-destination", listOfNotNull(currentOverlays.destination?.let { Feature.fromGeometry(it.geoPoint()) }))
        // The list position is stored as "index" so that the map click listener can resolve a
        // tapped symbol to its AddressPlace.
        setFeatures(loadedStyle, "maodou-parking", currentOverlays.parking.mapIndexed { index, marker -> Feature.fromGeometry(marker.point.geoPoint()).also { it.addNumberProperty("index", index) } })
    }

    /**
     * Replaces the whole feature collection of the source, so an empty list clears that layer. A
     * missing source is skipped.
     */
    private fun setFeatures(loadedStyle: Style, sourceId: String, features: List<Feature>) { loadedStyle.getSourceAs<GeoJsonSource>(sourceId)?.setGeoJson(FeatureCollection.fromFeatures(features)) }

    /**
     * Sets released first so that any listener or posted runnable that fires during teardown
     * returns without acting.
     */
    fun release() { released = true; removeCallbacks(loadingTimeout); removeCallbacks(tileTimeout); onPause(); onStop(); OpenFreeMapHttp.stop(); onDestroy() }
}
