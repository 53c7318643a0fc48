/*
 * Draws map marker icons and keeps one set of road-marker overlays on a Baidu map. roadMarkerIcon
 * paints either a traffic-light icon or a blue round icon, and that round icon can carry a
 * red-ringed speed-limit badge. BaiduRoadMarkerRenderer.update takes the marker list, speed unit
 * and density. It redraws only when that triple differs from the one last shown. A redraw removes
 * every old overlay and then adds new ones. The renderer keeps each marker together with its icon,
 * so clear() can remove and recycle both.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.telnovel.tesla.model.NavigationRoadMarker
import com.telnovel.tesla.model.NavigationRoadMarkerKind
import com.telnovel.tesla.model.SpeedUnitPreference

import kotlin.math.roundToInt

/**
 * Sizes are given in 52x38 density-independent units, so a density of 2 gives a bitmap of 104x76
 * pixels.
 */
internal fun roadMarkerIcon(
    kind: NavigationRoadMarkerKind,
    limit: Int?,
    density: Float,
    numericTypeface: Typeface,
): BitmapDescriptor {
    val bitmap = Bitmap.createBitmap(
        (52f * density).roundToInt(),
        (38f * density).roundToInt(),
        Bitmap.Config.ARGB_8888,
    )
    Canvas(bitmap).apply {
        // After this scale, every coordinate below is in the same unscaled units as the bitmap
        // size.
        scale(density, density)
        val canvas = this
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        if (kind == NavigationRoadMarkerKind.TRAFFIC_LIGHT) {
            paint.color = Color.WHITE
            canvas.drawRoundRect(17f, 1f, 35f, 34f, 7f, 7f, paint)
            paint.color = Color.rgb(28, 33, 41)
            canvas.drawRoundRect(19f, 3f, 33f, 32f, 5f, 5f, paint)
            arrayOf(Color.rgb(240, 74, 68), Color.rgb(255, 199, 65), Color.rgb(55, 194, 119))
                .forEachIndexed { index, color ->
                    paint.color = color
                    // The three lamps sit at y = 9, 17.5 and 26, from red at the top down to
                    // green.
                    canvas.drawCircle(26f, 9f + index * 8.5f, 3.2f, paint)
                }
        } else {
            paint.color = Color.WHITE
            canvas.drawCircle(23f, 21f, 15f, paint)
            paint.color = Color.rgb(42, 114, 218)
            canvas.drawCircle(23f, 21f, 13f, paint)
            paint.color = Color.WHITE
            canvas.drawRoundRect(14f, 16f, 32f, 27f, 2f, 2f, paint)
            canvas.drawRoundRect(18f, 13f, 24f, 18f, 1f, 1f, paint)
            paint.color = Color.rgb(42, 114, 218)
            canvas.drawCircle(23f, 21.5f, 4f, paint)

            // The badge is drawn only for a positive limit, so a null or 0 limit leaves the plain
            // icon.
            if (limit != null && limit > 0) {
                paint.color = Color.rgb(226, 44, 46)
                canvas.drawCircle(39f, 12f, 12f, paint)
                paint.color = Color.WHITE
                canvas.drawCircle(39f, 12f, 9.5f, paint)
                paint.color = Color.BLACK
                paint.textAlign = Paint.Align.CENTER
                paint.typeface = numericTypeface
                paint.fontFeatureSettings = "tnum"
                // A three-digit value such as 120 gets smaller text so it fits inside the white
                // disc of radius 9.5.
                paint.textSize = if (limit >= 100) 10f else 12f
                // ascent is negative and descent positive, so subtracting their mean puts the
                // middle of the glyphs on y = 12, the badge centre.
                val baseline = 12f - (paint.ascent() + paint.descent()) / 2f
                canvas.drawText(limit.toString(), 39f, baseline, paint)
            }
        }
    }
    // The bitmap is recycled once the descriptor has been built from it.
    return BitmapDescriptorFactory.fromBitmap(bitmap).also { bitmap.recycle() }
}

/** Keeps the road markers on the map in step with the latest list, redrawing only on a change. */
internal class BaiduRoadMarkerRenderer(private val numericTypeface: Typeface) {
    /**
     * Holds the inputs of the last completed update. Null means nothing is shown, so the next
     * update always redraws.
     */
    private var shown: Triple<List<NavigationRoadMarker>, SpeedUnitPreference, Float>? = null
    /**
     * Each overlay is stored with its icon so that clear() can release both together.
     */
    private val markers = mutableListOf<Pair<Marker, BitmapDescriptor>>()

    fun update(map: BaiduMap, roadMarkers: List<NavigationRoadMarker>, unit: SpeedUnitPreference, density: Float) {
        val next = Triple(roadMarkers, unit, density)
        // Triple equality compares list contents, unit and density. An identical call leaves the
        // existing overlays untouched.
        if (next == shown) return
        clear()
        // Markers with invalid coordinates are dropped and never reach the map.
        roadMarkers.filter { it.coordinate.isValid }.forEach { marker ->
            val limit = marker.speedLimitKilometersPerHour?.let {
                // The conversion runs only for mph. For example, 100 km/h becomes 100 / 1.609344 =
                // 62.14, which rounds to 62.
                if (unit == SpeedUnitPreference.MILES_PER_HOUR) (it / 1.609344).roundToInt() else it
            }
            val icon = roadMarkerIcon(marker.kind, limit, density, numericTypeface)
            val overlay = map.addOverlay(
                MarkerOptions().position(marker.coordinate.baiduLatLng()).icon(icon).anchor(0.5f, 0.5f).zIndex(8),
            ) as? Marker
            // If addOverlay does not return a Marker, nothing keeps the icon, so it is recycled
            // here.
            if (overlay != null) markers += overlay to icon else icon.recycle()
        }
        shown = next
    }

    fun clear() {
        markers.forEach { (marker, icon) -> marker.remove(); icon.recycle() }
        markers.clear()
        // Resetting shown makes the next update redraw even when its inputs match the earlier
        // ones.
        shown = null
    }
}
