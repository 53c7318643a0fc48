/*
 * Holds the summary of one route tab in the route list: preference, label text, time, distance,
 * traffic lights, toll and fuel costs, and restriction flag, plus label lists and transfer-tab
 * data. equals and hashCode cover only the preference and the numeric route figures.
 */
package com.baidu.navisdk.api.routeplan.data.tab

/**
 *
 * Description:算路列表页页签item 信息
 *
 */
class BNRouteTabInfo {
    /** 页签的偏好  */
    var mPrefer: String? = null

    /** 页签的标签  */
    var mLabelDes: String? = null

    /** 路线预计时间  */
    var mTime: Int = 0

    /** 路线距离  */
    var mDistance: Int = 0

    /** 路线红绿灯数量  */
    var mTrafficLightNum: Int = 0

    /** 过路费  */
    var mCost: Int = 0

    /** 油费  */
    var mOilTall: Int = 0

    var mNeIconType: Int = 0

    /** 路线红绿灯时间  */
    var mTrafficLightWaitTime: Int = 0

    /** 路线是否限行  */
    var isRestriction: Int = 0

    /** 路线标签类型  */
    var mRouteLabelType: Int = 0

    /** 该路线包含的标签  */

    val labels: ArrayList<TabLabel> = ArrayList()

    var tempLabels: ArrayList<TabLabel> = ArrayList()
    /** 专门放换乘页签的单项数据  */
    var mRouteTransTabInfo: RouteTransTabInfo? = null


    /**
     * Compares mPrefer and the seven Int route figures. mLabelDes, mNeIconType, isRestriction,
     * labels, tempLabels and mRouteTransTabInfo are ignored, so tabs that differ only in those are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as BNRouteTabInfo
        if (mTime != other.mTime) return false
        if (mDistance != other.mDistance) return false
        if (mTrafficLightNum != other.mTrafficLightNum) return false
        if (mTrafficLightWaitTime != other.mTrafficLightWaitTime) return false
        if (mCost != other.mCost) return false
        if (mOilTall != other.mOilTall) return false
        if (mRouteLabelType != other.mRouteLabelType) return false
        return mPrefer == other.mPrefer
    }

    /**
     * Mixes the same fields as equals with the factor 31, starting from 0 when mPrefer is null, so
     * equal tabs hash alike.
     */
    override fun hashCode(): Int {
        var result = if (mPrefer != null) mPrefer.hashCode() else 0
        result = 31 * result + mTime
        result = 31 * result + mDistance
        result = 31 * result + mTrafficLightNum
        result = 31 * result + mTrafficLightWaitTime
        result = 31 * result + mCost
        result = 31 * result + mOilTall
        result = 31 * result + mRouteLabelType
        return result
    }

    override fun toString(): String {
        return "BNRouteTabInfo(mPrefer=$mPrefer, mLabelDes=$mLabelDes, mTime=$mTime, mDistance=$mDistance, mTrafficLightNum=$mTrafficLightNum, mCost=$mCost, mOilTall=$mOilTall, mNeIconType=$mNeIconType, mTrafficLightWaitTime=$mTrafficLightWaitTime, isRestriction=$isRestriction, mRouteLabelType=$mRouteLabelType, labels=$labels, tempLabels=$tempLabels, mRouteTransTabInfo=$mRouteTransTabInfo)"
    }
}
