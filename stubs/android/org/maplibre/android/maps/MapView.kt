// Stand-in for MapLibre Android's map view (see org/maplibre/android/MapLibre.kt): a plain FrameLayout that hands out its
// map once created and reports style loads as full renders followed by idle; it draws nothing.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import org.maplibre.android.tile.TileOperation

/**
 * Lifecycle calls do nothing except onDestroy, which stops later map-ready, style and snapshot
 * callbacks. Failure, render-error and tile listeners are stored but never called, unlike
 * MapLibre's view, which renders and reports those events.
 */
open class MapView(context: Context, options: MapLibreMapOptions) : FrameLayout(context) {
    private val map = MapLibreMap(this, options)
    internal var destroyed = false; private set
    private val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    private val renderErrorListeners = mutableListOf<OnRenderErrorListener>()
    private val tileListeners = mutableListOf<OnTileActionListener>()
    private val renderListeners = mutableListOf<OnDidFinishRenderingMapListener>()
    private val idleListeners = mutableListOf<OnDidBecomeIdleListener>()

    fun interface OnDidFailLoadingMapListener { fun onDidFailLoadingMap(errorMessage: String) }
    fun interface OnRenderErrorListener { fun onRenderError(message: String) }
    fun interface OnTileActionListener {
        fun onTileAction(operation: TileOperation, x: Int, y: Int, z: Int, wrap: Int, overscaledZ: Int, sourceId: String)
    }
    fun interface OnDidFinishRenderingMapListener { fun onDidFinishRenderingMap(fully: Boolean) }
    fun interface OnDidBecomeIdleListener { fun onDidBecomeIdle() }
    fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }

    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onDestroy() { destroyed = true }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { failListeners += listener }
    fun addOnRenderErrorListener(listener: OnRenderErrorListener) { renderErrorListeners += listener }
    fun addOnTileActionListener(listener: OnTileActionListener) { tileListeners += listener }
    fun addOnDidFinishRenderingMapListener(listener: OnDidFinishRenderingMapListener) { renderListeners += listener }
    fun addOnDidBecomeIdleListener(listener: OnDidBecomeIdleListener) { idleListeners += listener }

    fun getMapAsync(callback: OnMapReadyCallback) { post { if (!destroyed) callback.onMapReady(map) } }

    internal fun renderedFully() {
        renderListeners.toList().forEach { it.onDidFinishRenderingMap(true) }
        idleListeners.toList().forEach { it.onDidBecomeIdle() }
    }
}
