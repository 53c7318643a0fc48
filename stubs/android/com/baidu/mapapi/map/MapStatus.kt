// Stand-in for the Baidu map SDK's camera state and its updates.
package com.baidu.mapapi.map

import android.graphics.Point
import com.baidu.mapapi.model.CoordUtil
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max

class MapStatus(val target: LatLng, val targetScreen: Point?, val zoom: Float, val rotate: Float, val overlook: Float) {
    class Builder(status: MapStatus? = null) {
        private var target = status?.target ?: LatLng(39.915, 116.404)
        private var targetScreen = status?.targetScreen
        private var zoom = status?.zoom ?: 12f
        private var rotate = status?.rotate ?: 0f
        private var overlook = status?.overlook ?: 0f
        fun target(v: LatLng) = apply { target = v }
        fun targetScreen(v: Point) = apply { targetScreen = v }
        fun zoom(v: Float) = apply { zoom = v }
        fun rotate(v: Float) = apply { rotate = v }
        fun overlook(v: Float) = apply { overlook = v }
        fun build() = MapStatus(target, targetScreen, zoom, rotate, overlook)
    }
}

/** A camera change, applied against the current status and the view size. */
class MapStatusUpdate internal constructor(internal val apply: (MapStatus, Int, Int) -> MapStatus)

object MapStatusUpdateFactory {
    @JvmStatic fun newMapStatus(status: MapStatus) = MapStatusUpdate { _, _, _ -> status }
    @JvmStatic fun newLatLng(target: LatLng) = MapStatusUpdate { s, _, _ -> MapStatus.Builder(s).target(target).build() }
    @JvmStatic fun zoomTo(zoom: Float) = MapStatusUpdate { s, _, _ -> MapStatus.Builder(s).zoom(zoom).build() }

    /** Fits [bounds] inside the view less the given paddings. */
    @JvmStatic fun newLatLngZoom(bounds: LatLngBounds, left: Int, top: Int, right: Int, bottom: Int) = MapStatusUpdate { s, w, h ->
        val sw = CoordUtil.ll2mc(bounds.southwest); val ne = CoordUtil.ll2mc(bounds.northeast)
        val spanPx = max((ne.longitude - sw.longitude) / max(w - left - right, 1), (ne.latitude - sw.latitude) / max(h - top - bottom, 1))
        val zoom = if (spanPx <= 0) s.zoom else floor(18 - ln(spanPx) / ln(2.0)).toFloat().coerceIn(4f, 21f)
        MapStatus.Builder(s).target(bounds.center).targetScreen(Point((w + left - right) / 2, (h + top - bottom) / 2)).zoom(zoom).build()
    }
}
