// Stand-in for MapLibre Android (org.maplibre.gl:android-sdk 13.7.1), whose native renderer can't load in Robolectric:
// only the members the app calls. Maps keep their camera, style, sources, layers and images, answer the app's
// listeners as a loaded map would, fetch nothing and draw nothing.
package org.maplibre.android

import android.content.Context

object MapLibre {
    @JvmStatic
    fun getInstance(context: Context, apiKey: String?, tileServer: WellKnownTileServer, renderingEngine: RenderingEngine.Type?): MapLibre = this
}

enum class WellKnownTileServer { MapLibre, MapTiler, Mapbox }

class RenderingEngine private constructor() {
    enum class Type { OPENGL, VULKAN }
}
