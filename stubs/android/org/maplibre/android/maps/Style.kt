// Stand-in for MapLibre Android's map style (see org/maplibre/android/MapLibre.kt): keeps its sources, layers and images.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style internal constructor(val uri: String?, val json: String?) {
    val sources = linkedMapOf<String, Source>()
    val layers = mutableListOf<Layer>()
    val images = linkedMapOf<String, Bitmap>()

    fun addSource(source: Source) {
        check(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        check(layers.none { it.id == layer.id }) { "Layer ${layer.id} already exists" }
        layers += layer
    }

    // The map keeps its own copy: the caller may recycle the bitmap it passed.
    fun addImage(name: String, image: Bitmap) { images[name] = image.copy(image.config ?: Bitmap.Config.ARGB_8888, false) }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as? T

    class Builder {
        private var uri: String? = null
        private var json: String? = null
        fun fromUri(uri: String): Builder = apply { this.uri = uri }
        fun fromJson(json: String): Builder = apply { this.json = json }
        internal fun build(): Style = Style(uri, json)
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
