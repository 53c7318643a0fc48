package com.telnovel.tesla.app

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.TextureMapView
import com.baidu.mapsdkplatform.comapi.map.BaseMapInner
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import com.baidu.navisdk.comapi.mapcontrol.BNMapController
import com.baidu.navisdk.comapi.routeguide.BNRouteGuider
import com.baidu.platform.comjni.map.basemap.AppBaseMap
import com.telnovel.tesla.data.emit

/**
 * Hosts either the SDK's shared navigation map view or its own TextureMapView; by construction
 * exactly one of primary and texture is non-null.
 */
internal class BaiduMapSurfaceView(
    context: Context,
    val usesNavigationMap: Boolean
) : FrameLayout(context) {
    private var cachedBaseMap: AppBaseMap? = null
    private var lastOrderedRoute: Polyline? = null
    private var lastIconOrderResult: Boolean? = null
    private var lastIconBridgeResult: Boolean? = null
    /**
     * Traffic-light flag, session id and route result token of the last applied policy; null
     * forces the next apply to reach the SDK.
     */
    private var lastPolicy: Triple<Boolean, String?, Long>? = null
    private val manager = if (usesNavigationMap) BaiduNaviManagerFactory.getMapManager() else null
    private val primary = manager?.mapView
    private val texture = if (primary == null) TextureMapView(context) else null
    // GL surface of the shared navigation map; kept invisible until this host has a measured viewport.
    private val navigationSurface = primary?.map?.glMapView
    private var navigationSurfaceWidth = 0
    private var navigationSurfaceHeight = 0
    private var resumed = false
    private var released = false
    private val restoreNavigationSurface = Runnable {
        // Reveal the surface only once this host is laid out with a real size, and remember that size.
        if (ownsMap && resumed && isAttachedToWindow() && width > 0 && height > 0) {
            navigationSurfaceWidth = width
            navigationSurfaceHeight = height
            navigationSurface?.visibility = android.view.View.VISIBLE
        }
    }

    init {
        if (primary != null) {
            // Release a previous host of the shared SDK map before attaching it here.
            (primary.parent as? BaiduMapSurfaceView)?.release()
            // Fails if the shared map is still held by a parent that is not a BaiduMapSurfaceView.
            check(primary.parent == null) { "The SDK navigation map already has a host" }
            // Keep the surface hidden until a layout pass reveals it.
            navigationSurface?.visibility = android.view.View.INVISIBLE
            manager?.attach(this)
        } else {
            // Wrap the SDK's texture listener so the first viewport size is applied.
            synchronizeInitialTextureViewport()
            addView(requireNotNull(texture), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        hideMapLogo()
    }

    val map: BaiduMap get() = primary?.map ?: requireNotNull(texture).map
    /**
     * The shared map may since have been attached to a newer host, so this host owns it only while
     * it is still the parent and not released.
     */
    val ownsMap get() = !released && (primary == null || primary.parent == this)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        synchronizeNavigationSurface()
    }

    private fun synchronizeNavigationSurface() {
        val surface = navigationSurface ?: return
        if (!ownsMap || !resumed || !isAttachedToWindow() || width <= 0 || height <= 0) return
        // Hide the surface whenever it is not yet shown or the viewport size changed,
        // then reveal it again on the next animation frame.
        val sizeChanged = surface.visibility != android.view.View.VISIBLE ||
                navigationSurfaceWidth != width || navigationSurfaceHeight != height
        if (sizeChanged) {
            surface.visibility = android.view.View.INVISIBLE
            // Dropping any pending reveal first keeps at most one restore queued across repeated
            // layout passes.
            removeCallbacks(restoreNavigationSurface)
            postOnAnimation(restoreNavigationSurface)
        }
    }

    private fun synchronizeInitialTextureViewport() {
        // Without the SDK's texture view or listener there is nothing to wrap, and the initial
        // size is not re-sent.
        val glMapView = map.mapTextureView ?: return
        val sdkCallback = glMapView.surfaceTextureListener ?: return
        glMapView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                sdkCallback.onSurfaceTextureAvailable(surfaceTexture, width, height)
                // Report the initial size again so the renderer picks up the first viewport.
                sdkCallback.onSurfaceTextureSizeChanged(surfaceTexture, width, height)
            }

            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                sdkCallback.onSurfaceTextureSizeChanged(surfaceTexture, width, height)
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean =
                sdkCallback.onSurfaceTextureDestroyed(surfaceTexture)

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
                sdkCallback.onSurfaceTextureUpdated(surfaceTexture)
            }
        }
    }

    private fun hideMapLogo() {
        (primary ?: requireNotNull(texture)).apply {
            for (index in 0 until childCount) {
                val view = getChildAt(index)
                if (view is ImageView) {
                    // Make the SDK's logo image invisible and inert.
                    view.alpha = 0f
                    view.visibility = android.view.View.GONE
                    view.importantForAccessibility =
                        android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
            }
        }
    }

    fun showZoomControls(show: Boolean) {
        primary?.showZoomControls(show) ?: texture?.showZoomControls(show)
    }

    fun showScaleControl(show: Boolean) {
        primary?.showScaleControl(show) ?: texture?.showScaleControl(show)
    }

    fun setMapCustomStylePath(path: String) {
        primary?.setMapCustomStylePath(path) ?: texture?.setMapCustomStylePath(path)
    }

    fun setMapCustomStyleEnable(enabled: Boolean) {
        primary?.setMapCustomStyleEnable(enabled) ?: texture?.setMapCustomStyleEnable(enabled)
    }

    fun onResume() {
        if (!ownsMap) return
        resumed = true
        // Hidden until the next layout pass reveals it at the measured size.
        navigationSurface?.visibility = android.view.View.INVISIBLE
        if (manager != null) manager.onResume() else texture?.onResume()
        synchronizeNavigationSurface()
        hideMapLogo()
        // Clearing the cached policy makes the next applyNavigationDisplayPolicy call reach the
        // SDK again after resume.
        lastPolicy = null
    }

    fun onPause() {
        if (!ownsMap) return
        resumed = false
        removeCallbacks(restoreNavigationSurface)
        if (manager != null) manager.onPause() else texture?.onPause()
    }

    fun hideNavigationRoadNames() {
        if (!usesNavigationMap || !ownsMap) return
        BNMapController.getInstance().setMapElementShow(2, false)
        map.showMapPoi(false)
    }

    /**
     * Returns whether the display policy was newly applied; a repeated request for the same
     * policy returns false without touching the SDK.
     */
    fun applyNavigationDisplayPolicy(
        showTrafficLights: Boolean,
        sessionId: String? = null
    ): Boolean {
        if (!usesNavigationMap || !ownsMap) return false
        // The result token is part of the key, so a new route result reapplies the policy even
        // with the same flag and session.
        val request = Triple(showTrafficLights, sessionId, BaiduRouteEngineOwner.resultToken)
        // Applying the policy submits SDK work, so an unchanged request is skipped.
        if (lastPolicy == request) return false

        claimDashboardCamera()
        val bridgeApplied = BaiduCompactIconBridge.apply(showTrafficLights).also { applied ->
            if (lastIconBridgeResult != applied) {
                AndroidNavigationDiagnostics.emit(
                    "sdk_traffic_light_icons",
                    "source" to "native_compact_icons",
                    "bridge_supported" to applied
                )
                lastIconBridgeResult = applied
            }
        }
        lastPolicy = request
        // A newly applied policy invalidates the earlier icon ordering, so the next route is
        // reordered.
        lastOrderedRoute = null
        val grouped = bridgeApplied == true
        val controller = BNMapController.getInstance()
        controller.setMapElementShow(14, false)
        // Traffic light icons are shown only when the compact icon bridge is available.
        controller.showLayer(27, showTrafficLights && grouped)
        controller.showLayer(36, false)
        controller.showLayer(10, false)
        controller.showLayer(8, false)
        manager?.setCarLogoVisible(false)
        return true
    }

    private fun nativeBaseMap(): AppBaseMap? {
        // A failed lookup stores null, so the reflection is retried on the next call.
        cachedBaseMap?.let { return it }
        return runCatching {
            // single throws unless BaiduMap declares exactly one BaseMapInner field; runCatching
            // turns that into null.
            val field = BaiduMap::class.java.declaredFields.single {
                it.type == BaseMapInner::class.java
            }.apply { isAccessible = true }
            (field.get(map) as BaseMapInner).appBaseMap
        }.getOrNull().also { cachedBaseMap = it }
    }

    fun orderNavigationIconsAboveRoute(route: Polyline?) {
        // Ordering is attempted only when traffic-light icons were requested and the bridge
        // reported support.
        if (!usesNavigationMap || !ownsMap || lastPolicy?.first != true ||
            lastIconBridgeResult != true) return
        val native = nativeBaseMap() ?: return
        val target = route ?: return
        if (lastOrderedRoute === target && lastIconOrderResult == true) return
        // Prefer the route's own native layer id, falling back to the SDK overlay layer.
        val routeLayer = target.bmLayer?.d()?.takeIf { it != 0L }
            ?: native.getLayerIDByTag("android_sdk").takeIf { it != 0L }
            ?: return
        val moved = native.moveLayerBelow(routeLayer, "routeicon")
        // The route is remembered only on success, so a failed move is retried for the same route.
        if (moved) lastOrderedRoute = target
        // Like the bridge result, the order result is reported only when it changes.
        if (lastIconOrderResult != moved) {
            AndroidNavigationDiagnostics.emit("sdk_navigation_icon_order", "success" to moved)
            lastIconOrderResult = moved
        }
    }

    fun claimDashboardCamera() {
        if (!usesNavigationMap || !ownsMap || !BaiduRouteEngineOwner.guidanceActive) return
        BNRouteGuider.getInstance().apply {
            if (!isBrowseStatus) setBrowseStatus(true)
        }
    }

    fun release() {
        // Once released, ownsMap is false, so repeated calls do nothing.
        if (!ownsMap) return
        onPause()
        if (manager != null) {
            // Hide the shared surface and clear this host's overlays before detaching the map.
            navigationSurface?.visibility = android.view.View.INVISIBLE
            // Turns traffic-light icons off before detaching; skipped if that exact policy is
            // already applied.
            applyNavigationDisplayPolicy(false)
            map.clear()
            manager.detach(this)
        }
        else texture?.onDestroy()
        // Set last because onPause and applyNavigationDisplayPolicy return early once ownsMap is
        // false.
        released = true
        removeAllViews()
    }
}
