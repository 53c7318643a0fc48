// Stand-in for the Baidu navigation SDK's route guider: guidance state of the stand-in engine.
package com.baidu.navisdk.comapi.routeguide

import android.os.Bundle
import com.baidu.navisdk.adapter.NaviEngine

object BNRouteGuider {
    private var browse = false
    @JvmStatic fun getInstance() = this
    val addDist: Int get() = NaviEngine.guide.travelled.toInt()
    val isBrowseStatus: Boolean get() = browse
    fun setBrowseStatus(value: Boolean) { browse = value }
    fun getSimpleMapInfo(info: Bundle): Boolean = NaviEngine.guide.fillSimpleMapInfo(info)
}

object RouteGuideParams {
    @JvmField val sManeuverKindEnum: Array<String> = NaviEngine.turnKinds
}
