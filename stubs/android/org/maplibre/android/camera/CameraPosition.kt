// Stand-in for MapLibre Android's camera position and updates (see org/maplibre/android/MapLibre.kt).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

class CameraPosition private constructor(val target: LatLng?, val zoom: Double, val padding: DoubleArray?) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var padding: DoubleArray? = null
        fun target(target: LatLng?): Builder = apply { this.target = target }
        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }
        fun padding(left: Double, top: Double, right: Double, bottom: Double): Builder = apply { padding = doubleArrayOf(left, top, right, bottom) }
        fun build(): CameraPosition = CameraPosition(target, zoom, padding)
    }
}

sealed interface CameraUpdate {
    class Position(val position: CameraPosition) : CameraUpdate
    class Bounds(val bounds: LatLngBounds, val padding: IntArray) : CameraUpdate
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition): CameraUpdate = CameraUpdate.Position(position)

    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int): CameraUpdate =
        CameraUpdate.Bounds(bounds, intArrayOf(paddingLeft, paddingTop, paddingRight, paddingBottom))
}
