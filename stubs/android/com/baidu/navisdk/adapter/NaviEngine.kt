// Stand-in for the Baidu navigation engine: straight-line route planning and a Handler-driven guidance simulation.
package com.baidu.navisdk.adapter

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import com.baidu.mapapi.model.LatLng
import com.baidu.navisdk.adapter.struct.*
import kotlin.math.*

internal object NaviEngine {
    // Every road is reported under this one fixed name, while the SDK reports the names of the
    // real roads.
    const val ROAD = "无名路"
    const val YAW_METERS = 50.0
    val turnKinds = arrayOf("", "turn_front", "turn_right", "turn_left", "turn_back", "turn_dest")
    var inited = false
    var external = false
    val guide = GuideManager()

    fun distance(a: LatLng, b: LatLng): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude); val dLng = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLng / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    fun bearing(a: LatLng, b: LatLng): Double {
        val p1 = Math.toRadians(a.latitude); val p2 = Math.toRadians(b.latitude); val dl = Math.toRadians(b.longitude - a.longitude)
        return (Math.toDegrees(atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl))) + 360) % 360
    }

    /** Turn icon at vertex [i] of [points]: the change of bearing there, or the destination at the end. */
    fun turnAt(points: List<LatLng>, i: Int): String {
        if (i >= points.size - 1) return "turn_dest"
        val d = ((bearing(points[i], points[i + 1]) - bearing(points[i - 1], points[i]) + 540) % 360) - 180
        return when { abs(d) > 150 -> "turn_back"; d > 30 -> "turn_right"; d < -30 -> "turn_left"; else -> "turn_front" }
    }

    fun plan(points: List<LatLng>): BNRoutePlanInfo {
        val legs = points.zipWithNext()
        var travelled = 0
        val details = legs.mapIndexed { i, (a, b) ->
            val meters = distance(a, b).roundToInt()
            travelled += meters
            val turn = turnAt(points, i + 1)
            val text = if (turn == "turn_dest") "沿${ROAD}行驶${meters}米，到达目的地" else "沿${ROAD}行驶${meters}米，" + when (turn) {
                "turn_right" -> "右转"; "turn_left" -> "左转"; "turn_back" -> "掉头"; else -> "直行"
            }
            BNRouteDetail(i + 1, text, meters.toDouble(), 0, listOf(BNRoadCondition(listOf(a, b), 1, travelled.toDouble())))
        }
        val length = travelled.toDouble()
        return BNRoutePlanInfo(listOf(BNRouteTabInfo(length, length / 14.0, 0.0, 0)), listOf(legs.map { listOf(it.first, it.second) }), listOf(details))
    }

    class GuideManager : IBNRouteGuideManager {
        private var registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry
        private val handler = Handler(Looper.getMainLooper())
        private var listener: IBNaviListener? = null
        private var planListener: IBNRouteGuideManager.RoutePlanCallbackListener? = null
        private var points: List<LatLng> = emptyList()
        private var cumulative: List<Double> = emptyList()
        private var speed = 14.0
        private var simulate = false
        var travelled = 0.0
            private set
        override var isNaviBegin = false
            private set
        private var position: LatLng? = null
        private var heading = 0f

        override val routeLocInfos: List<BNRouteLocInfo>
            get() = position?.let { listOf(BNRouteLocInfo(BNPoint(it.longitude, it.latitude), heading, true, false)) }.orEmpty()

        override fun setNaviListener(listener: IBNaviListener?) { this.listener = listener }
        override fun setRoutePlanCallbackListener(listener: IBNRouteGuideManager.RoutePlanCallbackListener?) { planListener = listener }

        override fun startNavi(simulate: Boolean, speedMetersPerSecond: Double) {
            load()
            if (registry.currentState == Lifecycle.State.DESTROYED) registry = LifecycleRegistry(this)
            registry.currentState = Lifecycle.State.RESUMED
            this.simulate = simulate; speed = speedMetersPerSecond; isNaviBegin = true
            listener?.onMapStateChange(IBNaviListener.MapStateMode.NAVING)
            report()
            if (simulate) handler.postDelayed(::step, 1000)
        }

        /** Takes the selected route of the route plan manager as the route to follow, from its start. */
        private fun load() {
            val manager = BaiduNaviManagerFactory.getRoutePlanManager()
            points = manager.routePlanInfo.routeInfoLatLngLists.orEmpty().getOrNull(manager.selectRouteId).orEmpty().flatten()
                .fold(ArrayList<LatLng>()) { acc, p -> if (acc.lastOrNull() != p) acc.add(p); acc }
            check(points.size >= 2) { "no route planned" }
            cumulative = points.zipWithNext { a, b -> distance(a, b) }.runningFold(0.0) { sum, d -> sum + d }
            travelled = 0.0
        }

        override fun stopNavi() {
            handler.removeCallbacksAndMessages(null)
            if (!isNaviBegin) return
            isNaviBegin = false; position = null
            if (registry.currentState.isAtLeast(Lifecycle.State.CREATED)) registry.currentState = Lifecycle.State.DESTROYED
        }

        private fun step() {
            if (!isNaviBegin) return
            travelled = min(travelled + speed, cumulative.last())
            report()
            if (isNaviBegin) handler.postDelayed(::step, 1000)
        }

        /** An external fix, already in the engine's coordinate type. */
        fun onExternalLocation(here: LatLng, fixSpeed: Float) {
            if (!isNaviBegin || simulate) return
            val best = (0 until points.size - 1).minByOrNull { i -> distance(here, project(i, here).first) } ?: return
            val (onRoute, along) = project(best, here)
            // A fix more than 50 m from the route at once replans with straight lines from the fix
            // through the remaining vertices, while the SDK replans over the road network.
            if (distance(here, onRoute) > YAW_METERS) return reroute(here, best)
            travelled = max(travelled, cumulative[best] + along)
            if (fixSpeed >= 0) speed = fixSpeed.toDouble()
            report()
        }

        /** Off the route: plans again from [here] through the rest of the route and follows the new one. */
        private fun reroute(here: LatLng, segment: Int) {
            listener?.onStartYawing("off route")
            planListener?.onStart()
            val info = plan(listOf(here) + points.drop(segment + 1))
            BaiduNaviManagerFactory.getRoutePlanManager().replace(info)
            planListener?.onSuccess(1, info)
            load()
            listener?.onYawingSuccess()
            report()
        }

        /** Nearest point to [p] on segment [i], and its distance from the segment start. */
        private fun project(i: Int, p: LatLng): Pair<LatLng, Double> {
            val a = points[i]; val b = points[i + 1]
            val k = cos(Math.toRadians(a.latitude))
            val dx = (b.longitude - a.longitude) * k; val dy = b.latitude - a.latitude
            val t = if (dx == 0.0 && dy == 0.0) 0.0 else (((p.longitude - a.longitude) * k * dx + (p.latitude - a.latitude) * dy) / (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
            return LatLng(a.latitude + dy * t, a.longitude + (b.longitude - a.longitude) * t) to distance(a, b) * t
        }

        fun nextIndex() = cumulative.indexOfFirst { it > travelled }.let { if (it < 0) points.size - 1 else it }

        fun fillSimpleMapInfo(info: Bundle): Boolean {
            if (!isNaviBegin) return false
            val next = nextIndex()
            val icon = turnAt(points, next)
            info.putInt("remain_dist", (cumulative[next] - travelled).roundToInt())
            info.putString("road_name", ROAD)
            info.putString("icon_name", icon)
            info.putInt("straight", if (icon == "turn_front") 1 else 0)
            info.putInt("TurnKind", turnKinds.indexOf(icon))
            info.putInt("NextTurnKind", if (next + 1 < points.size) turnKinds.indexOf(turnAt(points, next + 1)) else 0)
            info.putString("next_next_road_name", ROAD)
            return true
        }

        private fun report() {
            val next = nextIndex()
            val segment = max(next - 1, 0)
            val into = travelled - cumulative[segment]
            val length = cumulative[segment + 1] - cumulative[segment]
            val t = if (length > 0) into / length else 1.0
            val a = points[segment]; val b = points[segment + 1]
            val here = LatLng(a.latitude + (b.latitude - a.latitude) * t, a.longitude + (b.longitude - a.longitude) * t)
            position = here; heading = bearing(a, b).toFloat()
            val total = cumulative.last()
            val remain = (total - travelled).roundToInt()
            val seconds = if (speed > 0) (remain / speed).roundToInt() else 0
            val l = listener ?: return
            l.onLocationChange(BNaviLocation(here.latitude, here.longitude, speed.toFloat(), heading))
            if (simulate) l.onMockInfoUpdate(BNaviMockInfo(speed))
            l.onGuideInfoUpdate(BNaviInfo((cumulative[next] - travelled).roundToInt(), turnAt(points, next), ROAD), GuidePanelMessage(remain, seconds))
            l.onRemainInfoUpdate(remain, seconds)
            l.onRoadNameUpdate(ROAD)
            // The speed limit is always -1 here, while the SDK reports the limit of the current
            // road where one is known.
            l.onSpeedUpdate((speed * 3.6).roundToInt(), -1)
            if (travelled >= total) {
                l.onArriveDestination()
                l.onNaviGuideEnd()
                stopNavi()
            }
        }
    }
}
