/*
 * Mutable holder for the values one recommendation needs to be shown: its id and type, board title
 * and subtitle, added and shown distance, tags, style objects, prices, voice text and jump
 * targets. Callers fill the fields directly, copyFrom moves one model's values into another, and
 * toString prints every field for logging.
 */
package com.baidu.navisdk.pronavi.ui.recommend

import java.util.ArrayList

import com.baidu.navisdk.api.recommendservice.alongrecommend.data.style.AlongRecommendStyle
import com.baidu.navisdk.api.recommendservice.alonghotel.data.style.DestRecommendStyle
import com.baidu.navisdk.api.recommendservice.alongrecommend.data.jump.RecommendJump

class RGAlongDestRecommendShowModel {

    var uid: String? = null
    var type = 0
    var poiOriginVoiceContent: String? = null
    var boardTitle: String? = null
    var boardSubtitle: String? = null
    /**
     * Kept as an Int apart from showDistStr and showDistUnit, which hold the already formatted
     * number and unit.
     */
    var addDist = 0
    var showDistStr: String? = null
    var showDistUnit: String? = null
    var recTag: ArrayList<String>? = null

    var alongRecommendStyle: AlongRecommendStyle? = null

    var discountPrice = 0f
    var originPrice = 0f

    var destRecommendStyle: DestRecommendStyle? = null

    var voice: String? = null // 导航语音播报内容

    var destNodeChanged = false

    var jump: RecommendJump? = null
    var jumpQr: RecommendJump? = null

    /**
     * Overwrites this model's fields with the source's, except jump and jumpQr, which keep their
     * current values.
     */
    fun copyFrom(source: RGAlongDestRecommendShowModel) {
        uid = source.uid
        type = source.type
        boardTitle = source.boardTitle
        boardSubtitle = source.boardSubtitle
        addDist = source.addDist
        // Assigns the same list and style references, so both models share them afterwards and a
        // change made through one is seen by the other.
        recTag = source.recTag
        alongRecommendStyle = source.alongRecommendStyle
        discountPrice = source.discountPrice
        originPrice = source.originPrice
        destRecommendStyle = source.destRecommendStyle
        showDistStr = source.showDistStr
        showDistUnit = source.showDistUnit
        voice = source.voice
        destNodeChanged = source.destNodeChanged
        poiOriginVoiceContent = source.poiOriginVoiceContent
    }

    override fun toString(): String {
        return "RGAlongDestRecommendShowModel(uid=$uid, type=$type, poiOriginVoiceContent=$poiOriginVoiceContent, boardTitle=$boardTitle, boardSubtitle=$boardSubtitle, addDist=$addDist, showDistStr=$showDistStr, showDistUnit=$showDistUnit, recTag=$recTag, alongRecommendStyle=$alongRecommendStyle, discountPrice=$discountPrice, originPrice=$originPrice, destRecommendStyle=$destRecommendStyle, voice=$voice, isDestNodeChanged=$destNodeChanged, jumpQr=$jumpQr,, jump=$jump)"
    }


}
