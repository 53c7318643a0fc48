// Stand-in for MapLibre Android's map options (see org/maplibre/android/MapLibre.kt): keeps what is set.
package org.maplibre.android.maps

import android.content.Context
import org.maplibre.android.camera.CameraPosition

class MapLibreMapOptions {
    var camera: CameraPosition? = null; private set
    var textureMode = false; private set
    var foregroundLoadColor = 0; private set
    var logoEnabled = true; private set
    var compassEnabled = true; private set
    var attributionEnabled = true; private set
    var attributionGravity = 0; private set
    var prefetchZoomDelta = 4; private set

    fun camera(camera: CameraPosition): MapLibreMapOptions = apply { this.camera = camera }
    fun textureMode(enabled: Boolean): MapLibreMapOptions = apply { textureMode = enabled }
    fun foregroundLoadColor(color: Int): MapLibreMapOptions = apply { foregroundLoadColor = color }
    fun logoEnabled(enabled: Boolean): MapLibreMapOptions = apply { logoEnabled = enabled }
    fun compassEnabled(enabled: Boolean): MapLibreMapOptions = apply { compassEnabled = enabled }
    fun attributionEnabled(enabled: Boolean): MapLibreMapOptions = apply { attributionEnabled = enabled }
    fun attributionGravity(gravity: Int): MapLibreMapOptions = apply { attributionGravity = gravity }
    fun setPrefetchZoomDelta(delta: Int): MapLibreMapOptions = apply { prefetchZoomDelta = delta }

    companion object {
        @JvmStatic
        fun createFromAttributes(context: Context): MapLibreMapOptions = MapLibreMapOptions()
    }
}
