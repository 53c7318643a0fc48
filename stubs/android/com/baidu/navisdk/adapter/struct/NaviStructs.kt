// Stand-in for the Baidu navigation SDK's data structs (route plan results, guidance callbacks, locations).
package com.baidu.navisdk.adapter.struct

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import com.baidu.mapapi.model.LatLng
import com.baidu.navisdk.adapter.IBNaviListener
import com.baidu.navisdk.adapter.IBaiduNaviManager

class BNRouteTabInfo(val length: Double, val passTime: Double, val toll: Double, val lights: Int)
class BNRoadCondition(val points: List<LatLng>?, val status: Int, val endAddDist: Double, val type: Int = status)
class BNRouteDetail(val index: Int, val description: String?, val distance: Double, val iconId: Int, val roadConditions: List<BNRoadCondition>?)
class BNRoutePlanInfo(
    val routeTabInfos: List<BNRouteTabInfo>?,
    val routeInfoLatLngLists: List<List<List<LatLng>>>?,
    val routeDetailLists: List<List<BNRouteDetail>>?
)
class BNPoint(val x: Double, val y: Double)
class BNRouteLocInfo(val pos: BNPoint?, val angle: Float, val isOnRoute: Boolean, val isHideRoute: Boolean)
class BNaviLocation(val latitude: Double, val longitude: Double, val speed: Float, val direction: Float)
class BNaviMockInfo(val speed: Double)
class BNaviInfo(val distance: Int, val turnIconName: String?, val roadName: String?, val turnIcon: Bitmap? = null, val isFuzzy: Boolean = false)
class GuidePanelMessage(val remainDistance: Int, val remainTime: Int)
class BNHighwayInfo(val exitName: String?, val exitDistance: Int)
class BNCameraInfo(val latLng: LatLng?, val speedLimit: Int)
class BNavLineItem(val drawable: Drawable?, val resName: String?)
class BNaviEnlargeMapInfo(val action: IBNaviListener.Action?, val enlargeMap: View?, val dynamicBitmap: Bitmap?)

class BNLocationData private constructor(
    val latitude: Double, val longitude: Double, val accuracy: Float, val time: Long,
    val altitude: Int, val speed: Float, val direction: Float
) {
    class Builder {
        private var lat = 0.0; private var lng = 0.0; private var acc = 0f; private var t = 0L
        private var alt = 0; private var spd = -1f; private var dir = -1f
        fun latitude(v: Double) = apply { lat = v }
        fun longitude(v: Double) = apply { lng = v }
        fun accuracy(v: Float) = apply { acc = v }
        fun time(v: Long) = apply { t = v }
        fun altitude(v: Int) = apply { alt = v }
        fun speed(v: Float) = apply { spd = v }
        fun direction(v: Float) = apply { dir = v }
        fun build() = BNLocationData(lat, lng, acc, t, alt, spd, dir)
    }
}

class BNaviInitConfig private constructor(val sdcardRootPath: String?, val naviInitListener: IBaiduNaviManager.INaviInitListener?) {
    class Builder {
        private var path: String? = null
        private var listener: IBaiduNaviManager.INaviInitListener? = null
        fun sdcardRootPath(v: String) = apply { path = v }
        fun naviInitListener(v: IBaiduNaviManager.INaviInitListener) = apply { listener = v }
        fun build() = BNaviInitConfig(path, listener)
    }
}
