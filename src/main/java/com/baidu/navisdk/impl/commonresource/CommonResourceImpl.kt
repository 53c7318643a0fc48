/*
 * Resolves turn-icon resource ids from a name-to-id map that is built once, lazily, on the first
 * lookup. Names come from RouteGuideParams2.gTurnIconName, and each is paired with the id at the
 * same index of TurnIconIds.gTurnIconID. getTurnIconRes looks up by numeric event through
 * gTurnIconNameByIndex and returns -1 on no match. getGuideTurnIconRes looks up by name and
 * returns 0. register and unregister add this provider to, or remove it from,
 * CommonResourceProvider.manager.
 */
package com.baidu.navisdk.impl.commonresource

import com.baidu.navisdk.api.commonresource.data.RouteGuideParams2
import com.baidu.navisdk.api.commonresource.data.TurnIconIds
import com.baidu.navisdk.api.commonresource.interfaces.CommonResourceProvider
import com.baidu.navisdk.util.common.LogUtil

class CommonResourceImpl : CommonResourceProvider {
    /**
     * Null until first built, and never replaced afterwards, so later updateGuideTurnIconMap calls
     * change nothing.
     */
    private var turnIconMap: HashMap<String, Int>? = null
    override fun getTurnIconRes(event: Int): Int {
        if (turnIconMap == null) {
            val turnIconID = TurnIconIds.gTurnIconID
            updateGuideTurnIconMap(turnIconID)
        }
        // Valid events run from 1 to size-1 of gTurnIconNameByIndex. Event 0, negatives, too-large
        // values and names with no map entry all give -1.
        if (turnIconMap != null && !turnIconMap!!.isEmpty() && event > 0 && event < RouteGuideParams2.gTurnIconNameByIndex.size) {
            val strTurnIconName = RouteGuideParams2.gTurnIconNameByIndex[event]
            if (strTurnIconName != null && turnIconMap!!.containsKey(strTurnIconName)) {
                val turnIconId = turnIconMap!![strTurnIconName]
                if (turnIconId != null) {
                    return turnIconId
                }
            }
        }
        return -1
    }

    override fun register() {
        CommonResourceProvider.manager.register(this)
    }

    /**
     * Precondition: turnIconID needs at least as many entries as gTurnIconName, since index i
     * pairs name i with id i.
     */
    fun updateGuideTurnIconMap(turnIconID: IntArray) {
        val length = RouteGuideParams2.gTurnIconName.size
        if (turnIconMap == null) {
            if (LogUtil.PRO_NAV.isEnabled()) {
                LogUtil.PRO_NAV.e(
                    "BNCommonResourceImpl", "updateGuideTurnIconMap: mTurnIconMap is null update from out"
                )
            }
            // Capacity equals the name count with load factor 1, so every name fits without
            // resizing. A repeated name keeps the id from its later index.
            turnIconMap = HashMap(length, 1.0f)
            for (i in 0 until length) {
                val turnIconName = RouteGuideParams2.gTurnIconName[i]
                turnIconMap!![turnIconName] = turnIconID[i]
            }
            // Logs each id that is not among the map's values, which happens when a repeated name
            // overwrote it; the map is not changed.
            for (iconID in turnIconID) {
                val isContain = if (turnIconMap == null) {
                    null
                } else turnIconMap!!.containsValue(iconID)
                if (isContain == false) {
                    if (LogUtil.PRO_NAV.isEnabled()) {
                        LogUtil.PRO_NAV.e(
                            "BNCommonResourceImpl", "updateGuideTurnIconMap: gTurnIconID[$iconID] not exit"
                        )
                    }
                }
            }
            if (LogUtil.PRO_NAV.isEnabled()) {
                LogUtil.PRO_NAV.e(
                    "BNCommonResourceImpl", "updateGuideTurnIconMap: mTurnIconMap.size: +" + if (turnIconMap == null) "null" else turnIconMap!!.size
                )
            }
            if (LogUtil.PRO_NAV.isEnabled()) {
                LogUtil.PRO_NAV.e(
                    "BNCommonResourceImpl", "updateGuideTurnIconMap: mTurnIconMap  is sucess: +$length"
                )
            }
        } else if (LogUtil.PRO_NAV.isEnabled()) {
            LogUtil.PRO_NAV.e("BNCommonResourceImpl", "updateGuideTurnIconMap: mTurnIconMap is not null")
        }
    }

    override fun unregister() {
        CommonResourceProvider.manager.unregister(this)
    }

    override fun getGuideTurnIconRes(iconId: String?): Int {
        var sdkIconID = 0
        if (turnIconMap == null) {
            if (LogUtil.PRO_NAV.isEnabled()) {
                LogUtil.PRO_NAV.e("BNCommonResourceImpl", "getGuideTurnIconRes:  mTurnIconMap is null ")
            }
            val turnIconID = TurnIconIds.gTurnIconID
            updateGuideTurnIconMap(turnIconID)
        }
        var resId = 0
        if (turnIconMap != null && iconId != null && iconId.isNotEmpty()) {
            // sdkIconID reads the same entry as resId and feeds only the log line below.
            turnIconMap!![iconId]?.let {
                sdkIconID = it
            }
            turnIconMap!![iconId]?.let {
                resId = it
            }
        }
        if (LogUtil.PRO_NAV.isEnabled()) {
            LogUtil.PRO_NAV.e(
                "BNCommonResourceImpl", "getGuideTurnIconRes:  resId: + " + resId + "  + sdkId: +" + sdkIconID + " "
            )
        }
        // 0 means no icon: a null or empty name, or a name absent from the map.
        return resId
    }
}
