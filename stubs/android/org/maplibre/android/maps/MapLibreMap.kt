// Stand-in for MapLibre Android's map controller (see org/maplibre/android/MapLibre.kt): keeps its camera and style,
// projects with Web Mercator (512 px tiles) and finds the point features of its layers near a screen point.
package org.maplibre.android.maps

import android.graphics.Bitmap
import android.graphics.PointF
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan

/**
 * Projects points with spherical Web Mercator: the world is 512 × 2^zoom px wide, latitude is
 * clamped to ±85.05112878°, and the camera target sits at the view's middle. Camera moves apply at
 * once with no bearing or tilt. Taps and long taps go to the listeners in the order they were
 * added until one returns true.
 */
class UiSettings internal constructor() {
    var attributionMargins = intArrayOf(0, 0, 0, 0); private set
    fun setAttributionMargins(left: Int, top: Int, right: Int, bottom: Int) { attributionMargins = intArrayOf(left, top, right, bottom) }
}

class Projection internal constructor(private val map: MapLibreMap) {
    fun toScreenLocation(latLng: LatLng): PointF {
        val (x, y) = world(latLng, map.zoom)
        val (cx, cy) = world(map.target, map.zoom)
        return PointF((x - cx + map.view.width / 2.0).toFloat(), (y - cy + map.view.height / 2.0).toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val (cx, cy) = world(map.target, map.zoom)
        val scale = 512.0 * 2.0.pow(map.zoom)
        val x = (cx + point.x - map.view.width / 2.0) / scale
        val y = (cy + point.y - map.view.height / 2.0) / scale
        return LatLng(atan(exp(PI * (1 - 2 * y))) * 360 / PI - 90, x * 360 - 180)
    }

    internal companion object {
        fun world(latLng: LatLng, zoom: Double): Pair<Double, Double> {
            val scale = 512.0 * 2.0.pow(zoom)
            val latitude = latLng.latitude.coerceIn(-85.05112878, 85.05112878) * PI / 180
            return (latLng.longitude + 180) / 360 * scale to (1 - ln(tan(latitude) + 1 / kotlin.math.cos(latitude)) / PI) / 2 * scale
        }
    }
}

class MapLibreMap internal constructor(internal val view: MapView, options: MapLibreMapOptions) {
    var target: LatLng = options.camera?.target ?: LatLng(0.0, 0.0); private set
    var zoom: Double = options.camera?.zoom ?: 0.0; private set
    var style: Style? = null; private set
    val uiSettings = UiSettings()
    val projection = Projection(this)
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()
    private val clickListeners = mutableListOf<OnMapClickListener>()

    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng): Boolean }
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }
    fun interface SnapshotReadyCallback { fun onSnapshotReady(snapshot: Bitmap) }

    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners += listener }
    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }

    /** What a tap at [point] on the view does: the listeners in turn until one consumes it. */
    fun click(point: PointF): Boolean = projection.fromScreenLocation(point).let { at -> clickListeners.any { it.onMapClick(at) } }
    fun longClick(point: PointF): Boolean = projection.fromScreenLocation(point).let { at -> longClickListeners.any { it.onMapLongClick(at) } }

    /** The style loads at once (nothing is fetched); the view then reports a full render and goes idle. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = builder.build()
        style = loaded
        view.post {
            if (style !== loaded || view.destroyed) return@post
            callback.onStyleLoaded(loaded)
            view.renderedFully()
        }
    }

    fun moveCamera(update: CameraUpdate) {
        when (update) {
            is CameraUpdate.Position -> {
                update.position.target?.let { target = it }
                zoom = update.position.zoom
            }
            is CameraUpdate.Bounds -> {
                val bounds = update.bounds
                target = bounds.center
                val (west, north) = Projection.world(LatLng(bounds.latitudeNorth, bounds.longitudeWest), 0.0)
                val (east, south) = Projection.world(LatLng(bounds.latitudeSouth, bounds.longitudeEast), 0.0)
                val width = max(1, view.width - update.padding[0] - update.padding[2]).toDouble()
                val height = max(1, view.height - update.padding[1] - update.padding[3]).toDouble()
                zoom = min(log2(width / max(east - west, 1e-9)), log2(height / max(south - north, 1e-9))).coerceIn(0.0, 22.0)
            }
        }
    }

    /** Point features of the named layers' GeoJSON sources drawn within 22 px of [point]. */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val loaded = style ?: return emptyList()
        return loaded.layers.filter { layerIds.isEmpty() || it.id in layerIds }.flatMap { layer ->
            loaded.getSourceAs<GeoJsonSource>(layer.sourceId)?.features?.features().orEmpty().filter { feature ->
                val geometry = feature.geometry() as? Point ?: return@filter false
                val screen = projection.toScreenLocation(LatLng(geometry.latitude(), geometry.longitude()))
                hypot((screen.x - point.x).toDouble(), (screen.y - point.y).toDouble()) <= 22.0 * view.resources.displayMetrics.density
            }
        }
    }

    /**
     * MapLibre's snapshot holds the rendered map; this one is a blank ARGB_8888 bitmap of the
     * view's size (at least 1 × 1), posted to the view's queue and dropped once the view is
     * destroyed.
     */
    fun snapshot(callback: SnapshotReadyCallback) {
        view.post { if (!view.destroyed) callback.onSnapshotReady(Bitmap.createBitmap(max(1, view.width), max(1, view.height), Bitmap.Config.ARGB_8888)) }
    }
}
