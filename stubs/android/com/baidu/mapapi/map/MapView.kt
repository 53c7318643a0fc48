// Stand-in for the Baidu map SDK's map views: plain FrameLayouts holding a BaiduMap; taps and long presses reach its listeners.
package com.baidu.mapapi.map

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

open class MapView(context: Context) : FrameLayout(context) {
    internal val surface = View(context)
    val map: BaiduMap
    var customStylePath: String? = null
        private set
    var customStyleEnabled = false
        private set
    var zoomControlsShown = true
        private set
    var scaleControlShown = true
        private set

    init {
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        map = BaiduMap(this)
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val marker = map.markerAt(e.x, e.y, 24 * resources.displayMetrics.density)
            if (marker != null && map.markerClickListeners.any { it.onMarkerClick(marker) }) return true
            map.clickListener?.onMapClick(map.projection!!.fromScreenLocation(android.graphics.Point(e.x.toInt(), e.y.toInt())))
            return true
        }
        override fun onLongPress(e: MotionEvent) {
            map.longClickListener?.onMapLongClick(map.projection!!.fromScreenLocation(android.graphics.Point(e.x.toInt(), e.y.toInt())))
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        map.touchListener?.onTouch(event)
        return gestures.onTouchEvent(event)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (width > 0 && height > 0) post { map.onLaidOut() }
    }

    fun showZoomControls(show: Boolean) { zoomControlsShown = show }
    fun showScaleControl(show: Boolean) { scaleControlShown = show }
    fun setMapCustomStylePath(path: String) { customStylePath = path }
    fun setMapCustomStyleEnable(enabled: Boolean) { customStyleEnabled = enabled }
    /**
     * onResume and onPause do nothing here, while the SDK's map views resume and pause map
     * rendering; onDestroy here only removes the overlays.
     */
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() { map.clear() }
}

/**
 * TextureMapView behaves exactly like MapView here and uses no TextureView.
 */
class TextureMapView(context: Context) : MapView(context)
