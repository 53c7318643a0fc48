// Stand-in for the Baidu navigation SDK's managers: plans straight-line routes between the given nodes and simulates guidance along them.
package com.baidu.navisdk.adapter

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.model.LatLng
import com.baidu.mapframework.location.LocationManager
import com.baidu.navisdk.adapter.struct.*
import com.baidu.navisdk.framework.ContextProvider

class BNRoutePlanNode private constructor(val latitude: Double, val longitude: Double) {
    class Builder {
        private var lat = 0.0; private var lng = 0.0
        fun latitude(v: Double) = apply { lat = v }
        fun longitude(v: Double) = apply { lng = v }
        fun build() = BNRoutePlanNode(lat, lng)
    }
}

interface IBaiduNaviManager {
    val isInited: Boolean
    val sdkVersion: String
    fun getSDKVersion(): String = sdkVersion
    fun init(context: Context, config: BNaviInitConfig)
    fun externalLocation(external: Boolean)

    interface INaviInitListener {
        fun initStart()
        fun initSuccess()
        fun initFailed(code: Int)
        fun onAuthResult(status: Int, message: String?)
    }
}

/**
 * NaviEngine in this stub never fires the highway, lights, camera, road condition, lane, enlarge
 * map, enlarge view, main route, via point and forced switch callbacks, all of which the SDK
 * reports during guidance.
 */
abstract class IBNaviListener {
    enum class Action { SHOW, UPDATE, HIDE }
    enum class MapStateMode { BROWSE, NAVING }
    open fun onLocationChange(location: BNaviLocation?) {}
    open fun onMockInfoUpdate(info: BNaviMockInfo?) {}
    open fun onGuideInfoUpdate(info: BNaviInfo?, panel: GuidePanelMessage) {}
    open fun onHighWayInfoUpdate(type: Action, info: BNHighwayInfo) {}
    open fun onRemainInfoUpdate(distanceMeters: Int, seconds: Int) {}
    open fun onRemainLightsUpdate(remaining: Int, next: Int) {}
    open fun onCameraInfoChanged(cameraInfo: List<BNCameraInfo>?) {}
    open fun onRoadConditionInfoUpdate(currentDistanceMeters: Double, conditions: List<BNRoadCondition>?) {}
    open fun onRoadNameUpdate(roadName: String?) {}
    open fun onSpeedUpdate(speedKph: Int, limitKph: Int) {}
    open fun onLaneInfoUpdate(type: Action, lanes: List<BNavLineItem>?) {}
    open fun onEnlargeMapUpdate(info: BNaviEnlargeMapInfo?) {}
    open fun onMapStateChange(state: MapStateMode?) {}
    open fun onRoadEnlargeViewChanged(enabled: Boolean) {}
    open fun onStartYawing(msg: String?) {}
    open fun onYawingSuccess() {}
    open fun onMainRouteChange(index: Int) {}
    open fun onYawingArriveViaPoint(index: Int) {}
    open fun onRouteForceSwitch(routeId: String?, distanceMeters: Long, cost: Int, guidePoint: BNaviLocation?) {}
    open fun onArriveDestination() {}
    open fun onNaviGuideEnd() {}
}

/** Guidance over the selected route; the position is simulated or taken from external locations. */
interface IBNRouteGuideManager : LifecycleOwner {
    interface RoutePlanCallbackListener {
        fun onStart()
        fun onSuccess(type: Int, info: BNRoutePlanInfo)
        fun onFail(type: Int, info: BNRoutePlanInfo)
    }
    val isNaviBegin: Boolean
    val routeLocInfos: List<BNRouteLocInfo>
    fun setNaviListener(listener: IBNaviListener?)
    fun setRoutePlanCallbackListener(listener: RoutePlanCallbackListener?)
    fun startNavi(simulate: Boolean, speedMetersPerSecond: Double = 14.0)
    fun stopNavi()
}

class BNRoutePlanManager internal constructor() {
    var routePlanInfo = BNRoutePlanInfo(emptyList(), emptyList(), emptyList())
        private set
    var selectRouteId = 0
        private set
    private val main = Handler(Looper.getMainLooper())

    fun routePlan(nodes: List<BNRoutePlanNode>, prefer: Int, extra: Bundle, handler: Handler): Boolean {
        // The prefer and extra arguments have no effect here, while the SDK uses the preference
        // when it plans a route.
        if (nodes.size < 2 || !NaviEngine.inited) return false
        main.post {
            routePlanInfo = NaviEngine.plan(nodes.map { LatLng(it.latitude, it.longitude) })
            selectRouteId = 0
            handler.sendEmptyMessage(8000)
        }
        return true
    }

    internal fun replace(info: BNRoutePlanInfo) { routePlanInfo = info; selectRouteId = 0 }

    fun selectRoute(index: Int, callback: () -> Unit) {
        main.post { if (index in routePlanInfo.routeTabInfos.orEmpty().indices) selectRouteId = index; callback() }
    }
}

class BNCommonSettingManager internal constructor() {
    var viaPointCount = 0
        private set
    /**
     * The multi-route flag and the via-point count are only stored here; planning always yields a
     * single route.
     */
    var multiRouteEnable = false
        private set
    fun setViaPointCount(count: Int) { viaPointCount = count }
    fun setMultiRouteEnable(enable: Boolean) { multiRouteEnable = enable }
}

class BNMapManager internal constructor() {
    private var view: MapView? = null
    var carLogoVisible = true
        private set
    var myLocation: BNLocationData? = null
        private set
    /** The engine's shared map view; null until the engine is initialized. */
    val mapView: MapView?
        get() = view ?: if (NaviEngine.inited) MapView(ContextProvider.getInstance().getContext()).also { view = it } else null
    fun attach(parent: ViewGroup) { val map = mapView ?: return; (map.parent as? ViewGroup)?.removeView(map); parent.addView(map, ViewGroup.LayoutParams(-1, -1)) }
    fun detach(parent: ViewGroup) { mapView?.let(parent::removeView) }
    fun onResume() { mapView?.onResume() }
    fun onPause() { mapView?.onPause() }
    /**
     * The flag is only stored here, because no car marker is drawn.
     */
    fun setCarLogoVisible(visible: Boolean) { carLogoVisible = visible }
    fun setMyLocationData(data: BNLocationData) {
        myLocation = data
        val gcj = NaviCoordinates.wgs84ToGcj02(data.latitude, data.longitude)
        val bd = NaviCoordinates.gcj02ToBd09(gcj)
        LocationManager.getInstance().update(gcj.latitude, gcj.longitude, bd.latitude, bd.longitude)
        if (NaviEngine.external) NaviEngine.guide.onExternalLocation(if (SDKInitializer.getCoordType() == CoordType.BD09LL) bd else gcj, data.speed)
    }
}

object BaiduNaviManagerFactory {
    private val naviManager = object : IBaiduNaviManager {
        override val isInited get() = NaviEngine.inited
        override val sdkVersion = "8.0.3"
        override fun externalLocation(external: Boolean) { NaviEngine.external = external }
        override fun init(context: Context, config: BNaviInitConfig) {
            ContextProvider.getInstance().setContext(context)
            val listener = config.naviInitListener
            Handler(Looper.getMainLooper()).post {
                listener?.initStart()
                val key = SDKInitializer.apiKey.orEmpty()
                // Any non-blank API key counts as success here, and no server authorization takes
                // place, unlike the SDK.
                NaviEngine.inited = key.isNotBlank()
                if (NaviEngine.inited) listener?.initSuccess() else listener?.initFailed(-1)
                listener?.onAuthResult(if (key.isNotBlank()) 0 else 101, if (key.isNotBlank()) null else "no api key")
            }
        }
    }
    private val routePlanManager = BNRoutePlanManager()
    private val commonSettingManager = BNCommonSettingManager()
    private val mapManager = BNMapManager()

    @JvmStatic fun getBaiduNaviManager(): IBaiduNaviManager = naviManager
    @JvmStatic fun getRoutePlanManager() = routePlanManager
    @JvmStatic fun getCommonSettingManager() = commonSettingManager
    @JvmStatic fun getMapManager() = mapManager
    @JvmStatic fun getRouteGuideManager(): IBNRouteGuideManager = NaviEngine.guide
}
