/*
 * Turns raw SDK route steps into presentation steps, splits those steps at road forks, and encodes
 * steps as JSON for fork lookups. sdkPresentationSteps drives the first stage. It slices the route
 * polyline per step with sdkStepCoordinates and looks up maneuvers by route distance in the table
 * from sdkRouteManeuverPlan. It also folds waypoint, continue and through-point steps into the
 * next emitted step. routeStepRoad pulls road names out of instruction text for both of those
 * functions. navigationForkBody serializes presentation steps as GCJ-02 JSON, and
 * enrichNavigationForks cuts each step at the forks whose source index and in-step offset point
 * into it, naming each fork's road through navigationForkRoad.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DrivingRouteStep
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.RouteManeuver
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Null and the listed pass-through kinds are not actionable; any other type string, including an
 * unfamiliar one, counts as a maneuver.
 */
internal fun actionableRouteManeuver(type: String?): Boolean {
    return type != null && type !in setOf("unknown", "none", "waypoint", "continue", "straight")
}

internal fun sdkRouteManeuverPlan(raw: List<SdkRouteStep>): List<RouteManeuver> {
    // One unusable distance empties the whole plan, because every later routeMeters value would be
    // shifted.
    if (raw.any { !it.meters.isFinite() || it.meters < 0.0 }) return emptyList()
    var cumulative = 0.0
    // Each entry keeps the raw index and the distance before the step starts: steps of 100, 200
    // and 50 m give routeMeters 0, 100 and 300. Straight steps are kept here even though
    // actionableRouteManeuver rejects them.
    return raw.mapIndexedNotNull { index, step ->
        val type = if ("目的地" in step.instruction) "destination" else step.maneuverType
        val throughPoint = "途经点" in step.instruction || "途径点" in step.instruction
        val item = if (!throughPoint && (actionableRouteManeuver(type) || type == "straight")) {
            RouteManeuver(
                type,
                index,
                cumulative,
                routeStepRoad(step.instruction).ifBlank { step.instruction.ifBlank { "内部路" } },
            )
        } else {
            null
        }
        // Added after the item is built, so routeMeters is the step's start. Dropped steps are
        // added too, so later offsets stay on the real route distance.
        cumulative += step.meters
        item
    }
}

internal fun sdkStepCoordinates(
    points: List<MapCoordinate>,
    meters: List<Double>,
): List<List<MapCoordinate>> {
    if (points.any { !it.isValid || it.system != CoordinateSystem.GCJ02 }) return emptyList()
    if (meters.any { !it.isFinite() || it < 0.0 }) return emptyList()
    // Consecutive duplicates are removed so repeated points add no length; fewer than two distinct
    // points cannot form a line.
    val cleaned = buildList {
        points.forEach { if (lastOrNull() != it) add(it) }
    }
    if (cleaned.size < 2) return emptyList()

    val line = RouteLine(cleaned)
    val totalMeters = meters.sum()
    if (!line.total.isFinite() || line.total <= 0.0 || !totalMeters.isFinite() || totalMeters <= 0.0) {
        return emptyList()
    }
    var travelled = 0.0
    // Step distances are scaled to the polyline length so the two totals need not agree: a 1000 m
    // line with steps of 100 and 300 m gives slices 0–250 and 250–1000.
    return meters.map { stepMeters ->
        val start = line.total * travelled / totalMeters
        travelled += stepMeters
        line.slice(start, line.total * travelled / totalMeters)
    }
}

internal fun sdkPresentationSteps(
    points: List<MapCoordinate>,
    raw: List<SdkRouteStep>,
): List<DrivingRouteStep> {
    // This is empty when the geometry or any distance is unusable, and then every emitted step
    // gets no points.
    val stepCoordinates = sdkStepCoordinates(points, raw.map { it.meters })
    val presentation = mutableListOf<DrivingRouteStep>()
    val tracker = sdkRouteManeuverPlan(raw)
    val cumulativePoints = mutableListOf<MapCoordinate>()
    // These accumulators cover every raw step since the last emitted one, so the distance, time
    // and points of skipped steps land in the next emitted step.
    var stepMeters = 0.0
    var completeDistances = true
    var stepSeconds = 0.0
    var completeDurations = true
    // Never reset; it is the route distance at the end of the current raw step, counting only
    // usable distances.
    var routeMetersAtStepEnd = 0.0

    raw.forEachIndexed { index, sourceStep ->
        val step = sourceStep
        val usableDistance = step.meters.isFinite() && step.meters >= 0.0
        completeDistances = completeDistances && usableDistance
        if (usableDistance) {
            stepMeters += step.meters
            routeMetersAtStepEnd += step.meters
        }
        // A null or invalid duration makes the group's durationSeconds null, though valid seconds
        // still accumulate.
        completeDurations = completeDurations &&
            step.seconds?.let { it.isFinite() && it >= 0.0 } == true
        step.seconds?.takeIf { it.isFinite() && it >= 0.0 }?.let { stepSeconds += it }
        // Adjacent slices share their boundary point, so a point equal to the last one is not
        // added again.
        stepCoordinates.getOrElse(index) { emptyList() }.forEach {
            if (cumulativePoints.lastOrNull() != it) cumulativePoints.add(it)
        }
        if (step.maneuverType in setOf("waypoint", "continue") || "途经点" in step.instruction ||
            "途径点" in step.instruction
        ) {
            return@forEachIndexed
        }

        // Finds the plan entry that starts where this step ends, so the maneuver and road come
        // from the step that follows. After steps of 100 and 200 m, the lookup at 100 finds
        // routeMeters 100, which is index 1. The 1 m tolerance absorbs floating sums, and among
        // zero-length steps the first match wins.
        val routeManeuver = if (completeDistances) {
            tracker.firstOrNull {
                abs(it.routeMeters - routeMetersAtStepEnd) <= 1.0
            }
        } else {
            null
        }
        val detail = routeManeuver?.let { raw.getOrNull(it.index) }
        val type = routeManeuver?.type ?: step.maneuverType
        // The drop also needs complete distances and durations for the group, so a group with a
        // missing value is always emitted.
        val duplicateDestination = completeDistances && stepMeters == 0.0 && completeDurations && stepSeconds == 0.0 &&
            "目的地" in step.instruction && type == "destination" &&
            presentation.lastOrNull()?.maneuverType == "destination"
        // 零长度的重复终点不单独成段，其累计内容并入后续段
        if (!duplicateDestination) {
            // Destination steps, and steps whose upcoming road is missing or blank, fall back to
            // the road in their own instruction.
            val road = detail
                ?.takeIf { type != "destination" }
                ?.let(SdkRouteStep::instruction)
                ?.let(::routeStepRoad)
                ?.takeIf(String::isNotBlank)
                ?: routeStepRoad(step.instruction)
            val iconName = when {
                routeManeuver?.type == "destination" -> "turn_dest"
                detail != null -> detail.iconName
                else -> step.iconName
            }
            // The index is the position in the output, not the raw index.
            presentation += DrivingRouteStep(
                index = presentation.size,
                instruction = step.instruction,
                hudText = null,
                road = road,
                distanceMeters = stepMeters.takeIf { completeDistances },
                durationSeconds = stepSeconds.takeIf { completeDurations },
                action = null,
                assistantAction = null,
                maneuverType = type,
                points = cumulativePoints.toList(),
                source = "baidu_sdk",
                iconName = iconName,
            )
            // Resetting only after an emit is what carries skipped steps into the next emitted
            // step.
            cumulativePoints.clear()
            stepMeters = 0.0
            completeDistances = true
            stepSeconds = 0.0
            completeDurations = true
        }
    }
    return presentation
}

internal fun routeStepRoad(text: String): String {
    // Takes the text after an entry verb, or after the leading "along" form, up to punctuation.
    // Otherwise it keeps the whole text. For "进入中山路行驶500米" the first pattern yields "中山路行驶500米".
    val afterRoad = Regex("(?:进入|驶入|驶出|驶往)\\s*(.+?)(?:[，,。；;]|$)").find(text)?.groupValues?.get(1)
        ?: Regex("^沿\\s*(.+?)(?:行驶|直行|[，,。；;]|$)").find(text)?.groupValues?.get(1)
        ?: text
    // Removes a trailing distance phrase and an entry verb left on its own, so the example above
    // becomes "中山路".
    val rawRoad = afterRoad
        .replace(Regex("(?:行驶|直行)?\\s*[0-9.]+\\s*(?:公里|千米|米).*$"), "")
        .replace(Regex("^(?:进入|驶入|驶出|驶往|沿|左转|右转|直行|掉头)\\s*$"), "")
    // 去掉结尾的空白和标点
    return rawRoad.replace(Regex("[\\s，,。；;、]+$"), "").trim()
}

// 取被选中分支的路名；没有时回退到段自身的路名，再回退到“内部路”。
internal fun navigationForkRoad(event: JSONObject, step: DrivingRouteStep): String {
    val selected = event.optJSONArray("branches")?.let { branches ->
        (0 until branches.length())
            .mapNotNull(branches::optJSONObject)
            .firstNotNullOfOrNull { branch ->
                val picked = when (val value = branch.opt("selected")) {
                    true -> true
                    is Number -> value.toDouble() != 0.0
                    else -> false
                }
                (branch.opt("roadName") as? String)?.trim()?.takeIf { picked && it.isNotEmpty() }
            }
    }
    return selected ?: step.road?.trim()?.takeIf(String::isNotEmpty) ?: "内部路"
}

// 把各段编码为 GCJ-02 坐标的 JSON；段数、点数、距离或坐标不合法时返回 null。
internal fun navigationForkBody(steps: List<DrivingRouteStep>): String? {
    // Limits are 1 to 300 steps and 2 to 4000 points in total; any failure returns null for the
    // whole body, not a partial one.
    if (steps.isEmpty() || steps.size > 300) return null
    val points = steps.sumOf { it.points.size }
    if (points !in 2..4000) return null
    val nested = JSONArray()
    steps.forEach { step ->
        val distanceMeters = step.distanceMeters ?: return null
        // Zero-length steps may carry fewer than two points; longer ones may not.
        if (!distanceMeters.isFinite() || distanceMeters < 0.0 ||
            distanceMeters > 0.0 && step.points.size < 2
        ) {
            return null
        }
        if (step.points.any { !it.isValid || it.system != CoordinateSystem.GCJ02 }) return null
        val coords = JSONArray()
        // Each point is written as [longitude, latitude].
        step.points.forEach { coords.put(JSONArray().put(it.longitude).put(it.latitude)) }
        nested.put(JSONObject().put("meters", distanceMeters).put("coordinates", coords))
    }
    val root = JSONObject()
        .put("coordinateType", "gcj02")
        .put("steps", nested)
    return root.toString()
}

// 把来自 OSM 的岔口拆入对应的百度段：每个岔口生成一段，剩余距离作为尾段；
// 没有匹配岔口的段只重新编号。
internal fun enrichNavigationForks(
    steps: List<DrivingRouteStep>,
    forks: JSONArray,
): List<DrivingRouteStep> {
    // A fork must sit at least this far from both ends of its step, and each emitted fork piece
    // must be at least this long.
    val minForkOffsetMeters = 30.0
    val minComponentMeters = 30.0
    val forkInstructions = mapOf(
        "main_road_keep_left" to "分叉处沿主路靠左行驶",
        "main_road_keep_right" to "分叉处沿主路靠右行驶",
        "fork_left" to "分叉处走左侧道路",
        "fork_right" to "分叉处走右侧道路",
    )
    val result = mutableListOf<DrivingRouteStep>()
    steps.forEachIndexed { index, original ->
        val meters = original.distanceMeters
        // 没有距离的段只更新序号
        if (meters == null) {
            result.add(original.copy(index = result.size))
            return@forEachIndexed
        }
        // 同一源段可有多个岔口，按段内偏移排序
        val candidates = buildList {
            // The fork array is scanned again for every step, and only forks that point at this
            // step are kept.
            for (i in 0 until forks.length()) forks.optJSONObject(i)?.let { add(it) }
        }
            .mapNotNull { fork ->
                val sourceIndex = (fork.opt("sourceStepIndex") as? Number)?.toDouble()
                val offset = (fork.opt("offsetInStepMeters") as? Number)?.toDouble()
                // 只保留属于本段、离段首和段尾都至少 30 米且类型已知的岔口
                if (sourceIndex == index.toDouble() && offset != null && offset.isFinite() &&
                    offset >= minForkOffsetMeters && meters - offset >= minForkOffsetMeters &&
                    (fork.opt("maneuverType") as? String)?.let { it in forkInstructions } == true
                ) fork else null
            }
            .sortedBy { it.getDouble("offsetInStepMeters") }
        var consumed = 0.0
        candidates.forEach { fork ->
            val maneuverType = fork.getString("maneuverType")
            val offset = fork.getDouble("offsetInStepMeters")
            // For a 200 m step with forks at 50, 70 and 150 m: the first piece is 50 m, the 70 m
            // fork is skipped because its piece is only 20 m, the next piece is 100 m, and the
            // tail is 50 m.
            val componentMeters = offset - consumed
            if (componentMeters < minComponentMeters) return@forEach
            val instruction = forkInstructions.getValue(maneuverType)
            val spoken = forkInstructions.getValue(maneuverType)
            // Time is split in proportion to distance; it stays null when the step has none.
            val forkDuration = original.durationSeconds?.let { it * componentMeters / meters }
            result.add(original.copy(
                index = result.size,
                instruction = instruction,
                hudText = spoken,
                road = navigationForkRoad(fork, original),
                distanceMeters = componentMeters,
                durationSeconds = forkDuration,
                maneuverType = maneuverType,
                points = emptyList(),
                source = "osm_overpass",
                osmNodeId = (fork.opt("osmNodeId") as? Number)?.toLong(),
                iconName = when {
                    maneuverType.startsWith("main_road") ->
                        if (maneuverType.endsWith("left")) "turn_left_side_main" else "turn_right_side_main"
                    else -> if (maneuverType.endsWith("left")) "turn_left_side" else "turn_right_side"
                },
            ))
            // consumed advances only for emitted forks, so a skipped fork's distance goes into the
            // next piece, and the pieces plus the tail always add up to meters.
            consumed = offset
        }
        val tail = meters - consumed
        val tailDuration = when {
            // This equals duration × (meters − consumed) / meters, the share of time left for the
            // tail.
            consumed > 0.0 -> original.durationSeconds?.let { it - consumed * it / meters }
            else -> original.durationSeconds
        }
        result.add(original.copy(
            index = result.size,
            distanceMeters = tail,
            durationSeconds = tailDuration,
            // 已拆出岔口时尾段不带坐标，否则沿用原坐标
            points = if (consumed > 0.0) emptyList() else original.points,
        ))
    }
    return result
}
