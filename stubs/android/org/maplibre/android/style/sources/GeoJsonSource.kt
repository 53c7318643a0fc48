// Stand-in for MapLibre Android's style sources (see org/maplibre/android/MapLibre.kt).
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection

open class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    var features: FeatureCollection? = null
        private set

    fun setGeoJson(featureCollection: FeatureCollection) { features = featureCollection }
}
