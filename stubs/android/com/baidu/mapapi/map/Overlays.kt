// Stand-in for the Baidu map SDK's overlays and their options: each keeps what is set on it; nothing is drawn.
package com.baidu.mapapi.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.Bundle
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.model.LatLng

class BitmapDescriptor internal constructor(bitmap: Bitmap?) {
    var bitmap: Bitmap? = bitmap
        private set
    fun recycle() { bitmap?.recycle(); bitmap = null }
}

object BitmapDescriptorFactory {
    @JvmStatic fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false))
    @JvmStatic fun fromResource(resId: Int) = BitmapDescriptor(SDKInitializer.context?.let { BitmapFactory.decodeResource(it.resources, resId) })
}

enum class WidthType { PixelWidth, DpWidth }
enum class PoiTagType { All }

class MapPoi(val name: String?, val position: LatLng, val uid: String? = null)

abstract class Overlay {
    internal var map: BaiduMap? = null
    var zIndex = 0
    var isVisible = true
    var extraInfo: Bundle? = null
    fun remove() { map?.removeOverlay(this); map = null }
}

abstract class OverlayOptions {
    internal var zIndex = 0
    internal abstract fun newOverlay(): Overlay
}

class Marker internal constructor() : Overlay() {
    var position: LatLng? = null
    var icon: BitmapDescriptor? = null
    var anchorX = 0.5f
    var anchorY = 1f
    var rotate = 0f
    var alpha = 1f
    var title: String? = null
    var isFlat = false
    var isClickable = true
    var fixedScreenPosition: Point? = null
        private set
    fun setFixedScreenPosition(point: Point) { fixedScreenPosition = point }
}

class MarkerOptions : OverlayOptions() {
    private val m = Marker()
    fun position(v: LatLng) = apply { m.position = v }
    fun icon(v: BitmapDescriptor) = apply { m.icon = v }
    fun anchor(x: Float, y: Float) = apply { m.anchorX = x; m.anchorY = y }
    fun flat(v: Boolean) = apply { m.isFlat = v }
    /**
     * Perspective is ignored here; the same is true of the cap, join, thinning, clickable and
     * gradient options of PolylineOptions.
     */
    fun perspective(v: Boolean) = this
    fun zIndex(v: Int) = apply { zIndex = v }
    fun fixedScreenPosition(v: Point) = apply { m.setFixedScreenPosition(v) }
    fun title(v: String?) = apply { m.title = v }
    fun clickable(v: Boolean) = apply { m.isClickable = v }
    /**
     * Each call returns the one Marker this options object holds, so adding the same options twice
     * adds the same Marker, while the SDK creates a new overlay each time.
     */
    override fun newOverlay() = m
}

class Polyline internal constructor() : Overlay() {
    /** Native layer handle; this stand-in has none. */
    class Layer(private val id: Long) { fun d() = id }
    val bmLayer: Layer? = null
    var points: List<LatLng> = emptyList()
    var color = 0xFF000000.toInt()
    var widthFloat = 5f
        private set
    var colorList: IntArray? = null
        private set
    internal var widthType = WidthType.DpWidth
    fun setWidth(width: Float) { widthFloat = width }
    fun setWidth(width: Int) { widthFloat = width.toFloat() }
    fun setColorList(colors: IntArray) { colorList = colors }
}

class PolylineOptions : OverlayOptions() {
    enum class LineCapType { LineCapButt, LineCapRound }
    enum class LineJoinType { LineJoinBevel, LineJoinRound }
    private val p = Polyline()
    fun points(v: List<LatLng>) = apply { p.points = v }
    fun width(v: Float) = apply { p.setWidth(v) }
    fun width(v: Int) = apply { p.setWidth(v) }
    fun widthType(v: WidthType) = apply { p.widthType = v }
    fun lineCapType(v: LineCapType) = this
    fun lineJoinType(v: LineJoinType) = this
    fun isThined(v: Boolean) = this
    fun clickable(v: Boolean) = this
    fun isGradient(v: Boolean) = this
    fun colorsValues(v: List<Int>) = apply { p.setColorList(v.toIntArray()) }
    fun color(v: Int) = apply { p.color = v }
    fun zIndex(v: Int) = apply { zIndex = v }
    override fun newOverlay() = p
}

class Dot internal constructor() : Overlay() {
    var center: LatLng? = null
    var radius = 5
    var color = 0xFF000000.toInt()
}

class DotOptions : OverlayOptions() {
    private val d = Dot()
    fun center(v: LatLng) = apply { d.center = v }
    fun radius(v: Int) = apply { d.radius = v }
    fun color(v: Int) = apply { d.color = v }
    fun zIndex(v: Int) = apply { zIndex = v }
    override fun newOverlay() = d
}
