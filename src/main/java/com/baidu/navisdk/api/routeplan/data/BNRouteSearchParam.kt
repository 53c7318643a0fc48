/*
 * Holds the options for one route search: start, approach and end nodes, plus preference, vehicle
 * and timing settings. endNodeList is derived from the other node fields. Assigning
 * approachNodeList or endNode, or calling addApproachNode, rebuilds it as the approach nodes
 * followed by endNode when non-null. copy makes a new instance with cloned nodes and a cloned
 * Bundle. reset returns only some fields to their defaults.
 */
package com.baidu.navisdk.api.routeplan.data

import android.os.Bundle

import com.baidu.navisdk.api.common.data.RoutePlanNode

/**
 * @brief 算路参数, option
 */
class BNRouteSearchParam {

    var startNode: RoutePlanNode? = null

    var approachNodeList: ArrayList<RoutePlanNode> = arrayListOf()
        set(value) {
            // Rebuild so the list stays approach nodes plus end node; for example, two approach
            // nodes and an end node give three entries. Calling add on approachNodeList directly
            // skips this, so use addApproachNode.
            field = value
            endNodeList.clear()
            endNodeList.addAll(approachNodeList)
            if (endNode != null) {
                endNodeList.add(endNode!!)
            }
        }

    var endNode: RoutePlanNode? = null
        set(value) {
            field = value
            endNodeList.clear()
            endNodeList.addAll(approachNodeList)
            if (endNode != null) {
                endNodeList.add(endNode!!)
            }
        }

    /**
     * Public and settable, so an outside assignment holds only until the next node change rebuilds
     * it.
     */
    var endNodeList: ArrayList<RoutePlanNode> = arrayListOf()

    /*入口*/
    var entry: Int = 4
    /*路线偏好*/
    var prefer: Int = 0
    /*路线子偏好*/
    var subPrefer: Int = 0
    /*限行需要的车牌号 ，类型是String*/
    var carPlate: String? = null
    /*车辆规格参数  ，类型是String*/
    var mrsl: String? = null
    /*请求来源*/
    var source: Int = 1
    /*请求意图*/
    var intent: Int = -1
    /*导航网络环境*/
    var networkMode: Int = -1
    /*驾车预约时间*/
    var driveRefTimeInterval: Int = 30
    /*驾车预约时长*/
    var driveRefTimeDuration: Int = 24 * 60

    var extraData: Bundle? = null

    fun addApproachNode(node: RoutePlanNode) {
        approachNodeList.add(node)
        endNodeList.clear()
        endNodeList.addAll(approachNodeList)
        if (endNode != null) {
            endNodeList.add(endNode!!)
        }
    }

    fun copy(): BNRouteSearchParam {
        val newSearchParam = BNRouteSearchParam()
        newSearchParam.startNode = startNode?.clone()
        newSearchParam.approachNodeList = approachNodeList.mapTo(ArrayList<RoutePlanNode>()) { it.clone() }
        newSearchParam.endNode = endNode?.clone()
        // The setters above already rebuilt the list from the clones; this replaces it with an
        // equal new list.
        newSearchParam.endNodeList = ArrayList<RoutePlanNode>().apply {
            addAll(newSearchParam.approachNodeList)
            newSearchParam.endNode?.let { add(it) }
        }
        newSearchParam.entry = entry
        newSearchParam.prefer = prefer
        newSearchParam.subPrefer = subPrefer
        newSearchParam.carPlate = carPlate
        newSearchParam.mrsl = mrsl
        newSearchParam.source = source
        newSearchParam.intent = intent
        newSearchParam.networkMode = networkMode
        newSearchParam.driveRefTimeInterval = driveRefTimeInterval
        newSearchParam.driveRefTimeDuration = driveRefTimeDuration
        // Bundle.clone returns Object, hence the as? cast; a null extraData stays null.
        newSearchParam.extraData = extraData?.clone() as? Bundle
        return newSearchParam
    }

    /**
     * Only networkMode, entry, prefer, mrsl and extraData are restored; the nodes, subPrefer,
     * carPlate, source, intent and drive time fields keep their values.
     */
    fun reset() {
        networkMode = -1
        entry = 4
        prefer = 0
        mrsl = null
        extraData = null
    }

    override fun toString(): String {
        return "BNRouteSearchParam(startNode=$startNode, approachNodeList=$approachNodeList, endNode=$endNode, endNodeList=$endNodeList, entry=$entry, prefer=$prefer, subPrefer=$subPrefer, carPlate=$carPlate, mrsl=$mrsl, source=$source, intent=$intent, networkMode=$networkMode, driveRefTimeInterval=$driveRefTimeInterval, driveRefTimeDuration=$driveRefTimeDuration, extraData=$extraData)"
    }
}
