// Stand-in for the Baidu navigation SDK's turn-icon tables: the turn kinds the stand-in engine reports.
package com.baidu.navisdk.api.commonresource.data

object RouteGuideParams2 {
    @JvmField val gTurnIconName = arrayOf("turn_front", "turn_right", "turn_left", "turn_back", "turn_dest")
    @JvmField val gTurnIconNameByIndex = arrayOf<String?>(null) + gTurnIconName
}

object TurnIconIds {
    @JvmField val gTurnIconID = IntArray(RouteGuideParams2.gTurnIconName.size) { it + 1 }
}
