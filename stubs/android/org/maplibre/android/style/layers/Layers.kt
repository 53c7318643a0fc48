// Stand-in for MapLibre Android's style layers and their properties (see org/maplibre/android/MapLibre.kt).
package org.maplibre.android.style.layers

/**
 * Layers only record each property by name, in insertion order, with a later value for the same
 * name replacing the earlier one. Only literal values are accepted, with no expressions, and
 * nothing is validated or drawn.
 */
class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String, val sourceId: String) {
    val properties = linkedMapOf<String, Any?>()
    protected fun set(values: Array<out PropertyValue<*>>) { values.forEach { properties[it.name] = it.value } }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): LineLayer = apply { set(properties) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): CircleLayer = apply { set(properties) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg properties: PropertyValue<*>): SymbolLayer = apply { set(properties) }
}

object Property {
    const val LINE_CAP_ROUND = "round"
    const val LINE_JOIN_ROUND = "round"
    const val ICON_ANCHOR_BOTTOM = "bottom"
}

object PropertyFactory {
    @JvmStatic fun lineColor(value: Int) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleColor(value: Int) = PropertyValue("circle-color", value)
    @JvmStatic fun circleStrokeColor(value: Int) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
    @JvmStatic fun iconImage(value: String) = PropertyValue("icon-image", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
    @JvmStatic fun iconAnchor(value: String) = PropertyValue("icon-anchor", value)
    @JvmStatic fun iconOffset(value: Array<Float>) = PropertyValue("icon-offset", value)
}
