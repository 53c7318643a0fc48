/*
 * Reads the Baidu route guider's live snapshot into a BaiduLiveGuide and turns that guide into a
 * ManeuverSnapshot. readBaiduLiveGuide pulls a fixed set of Bundle keys, reports them to an
 * optional observer and hands them to baiduLiveGuideFromFields. That function accepts them only
 * when they agree with the callback guide, and any failure falls back to the callback guide
 * unchanged. baiduLiveManeuver then classifies the icon and filters out waypoints and unknown
 * turns.
 */
package com.telnovel.tesla.app

import android.os.Bundle
import com.baidu.navisdk.comapi.routeguide.BNRouteGuider
import com.baidu.navisdk.comapi.routeguide.RouteGuideParams
import com.telnovel.tesla.model.ManeuverSnapshot
import java.util.Locale

internal fun readBaiduLiveGuide(
    callback: BaiduLiveGuide,
    onNativeFields: (Map<String, Any?>?) -> Unit = {},
): BaiduLiveGuide = runCatching {
    val info = Bundle()
    val guider = BNRouteGuider.getInstance()
    if (!guider.getSimpleMapInfo(info)) return@runCatching callback.also { runCatching { onNativeFields(null) } }
    val fields = listOf(
        "remain_dist",
        "road_name",
        "icon_name",
        "straight",
        "TurnKind",
        "NextTurnKind",
        "next_next_road_name",
    ).associateWith { info.get(it) }
    // Observer errors are swallowed here, so they cannot turn a good read into the fallback path.
    runCatching { onNativeFields(fields) }
    baiduLiveGuideFromFields(callback, fields) { RouteGuideParams.sManeuverKindEnum.getOrNull(it) }
}.getOrElse { callback.also { runCatching { onNativeFields(null) } } }

internal fun baiduLiveGuideFromFields(
    callback: BaiduLiveGuide,
    fields: Map<String, Any?>,
    nextIcon: (Int) -> String?,
): BaiduLiveGuide {
    val meters = fields["remain_dist"] as? Int
    val road = fields["road_name"] as? String
    val iconName = fields["icon_name"] as? String
    // Native values are accepted only when the distance matches exactly and the road matches after
    // removing commas and trimming; for example, "A,B " matches a callback road of "AB".
    if (meters == null || road == null || iconName == null || meters < 0 || meters != callback.meters ||
        road.replace(",", "").trim() != callback.road.trim() || iconName.isBlank()
    ) return callback
    val turnIcon = (fields["TurnKind"] as? Int)?.takeIf { it > 0 }?.let(nextIcon).orEmpty()
    return BaiduLiveGuide(
        meters = meters,
        road = road,
        iconName = iconName,
        alongRoad = (fields["straight"] as? Int ?: 0) > 0 ||
            baiduLiveGuideType(turnIcon, "") == "continue",
        nextRoad = (fields["next_next_road_name"] as? String).orEmpty(),
        nextIconName = (fields["NextTurnKind"] as? Int)?.takeIf { it > 0 }?.let(nextIcon).orEmpty(),
        waypoint = baiduLiveGuideType(turnIcon, "") == "waypoint",
        nativeSnapshot = fields["straight"] is Int,
    )
}

internal fun baiduLiveManeuver(guide: BaiduLiveGuide): ManeuverSnapshot? {
    if (guide.meters < 0) return null
    val icon = guide.iconName.trim().lowercase(Locale.ROOT)
    val type = baiduLiveGuideType(icon, "")
    if (guide.waypoint || type == "waypoint") return null
    val maneuver = if (guide.alongRoad) "continue" else type
    if (maneuver in setOf("unknown", "none")) return null
    val waypoint = baiduLiveGuideType(icon, guide.road) == "waypoint"
    if (waypoint && maneuver != "straight" && maneuver != "continue") return null
    // A waypoint or a blank road is reported as 内部路.
    val road = guide.road.trim().ifBlank { "内部路" }.takeUnless { waypoint } ?: "内部路"
    val source = when {
        // A straight maneuver from a native snapshot still counts as baidu_live, while a straight
        // maneuver without one gets the public source.
        maneuver != "straight" || guide.nativeSnapshot -> "baidu_live"
        else -> "baidu_public_straight"
    }
    return ManeuverSnapshot(maneuver, guide.meters.toDouble(), road, road, null, icon.takeUnless { waypoint }, source)
}

internal fun baiduLiveGuideType(icon: String, road: String): String =
    if ("途经点" in road || "途径点" in road) "waypoint"
    else baiduRouteDetailManeuver(icon, "")
