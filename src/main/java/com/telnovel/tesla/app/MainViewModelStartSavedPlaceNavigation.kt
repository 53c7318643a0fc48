/*
 * Starts navigation to a saved place as a suspend extension on MainViewModel: it gets a fresh
 * device fix, plans driving routes, builds a dashboard route and hands off to a live navigation
 * session, reporting each stage to the analytics attempt. After each await it rechecks
 * ownsRoute(originTab, brand) and returns quietly if that fails, so a stale request pushes no
 * screen.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.ui.parity.IosToastCenter
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MainViewModel.startSavedPlaceNavigation(
    attempt: AnalyticsAttempt,
    destination: MapCoordinate,
    place: AddressPlace,
    originTab: AppDestination,
    brand: String
) {
    // Failures are reported under this stage; it becomes "route_plan" only after the location
    // checks pass.
    var stage = "location"
    try {
        attempt.step("location")
        IosToastCenter.show("正在获取当前位置")
        // A timeout after 12 seconds yields null and is handled like a missing fix.
        val live = withTimeoutOrNull(12_000) { currentLocationOrigin() }
        val accuracy = live?.horizontalAccuracyMeters
        val age = live?.let { abs(Duration.between(it.capturedAt, Instant.now()).toMillis()) }
        // The fix must be usable, with finite non-negative accuracy and an age within 30000 ms;
        // abs counts a future capturedAt like a past one, so a fix 45 s old or ahead (age 45000)
        // is rejected.
        if (
            live == null ||
            !usableSavedPlaceCoordinate(live.coordinate) ||
            accuracy == null ||
            !accuracy.isFinite() ||
            accuracy < 0.0 ||
            age == null ||
            age > 30_000
        ) {
            attempt.finish("failed", stage, mapOf("reason" to "position_unavailable"))
            IosToastCenter.show("无法获取当前位置")
            return
        }
        if (!ownsRoute(originTab, brand)) {
            return
        }
        stage = "route_plan"
        attempt.step("route_plan")
        IosToastCenter.show("正在规划路线")
        val currentOrigin = routeOriginWithCountry(live, destination) { ownsRoute(originTab, brand) }
        coroutineContext.ensureActive()
        if (!ownsRoute(originTab, brand)) {
            return
        }
        requireRouteLocation()
        val routes = addressRepository.drivingRoutes(currentOrigin, destination, place.name, true)
        if (!ownsRoute(originTab, brand)) {
            return
        }
        // Only the first returned route is used; an empty list falls through to route_unavailable.
        val selectedRoute = routes.firstOrNull()
        if (selectedRoute != null) {
            // A null dashboard ends the function without calling finish here.
            val dashboard = navigationDashboardRoute(selectedRoute, attempt, { ownsRoute(originTab, brand) })
                ?: return
            // A null repository or a null session both fall through to route_unavailable.
            val session = liveThemeDataRepository?.beginOtherVehicleNavigation(
                selectedRoute,
                place.name,
                destination
            )
            if (session != null) {
                routeStack.value = listOf(newDashboardPresentation(dashboard))
                attempt.finish("success", "handoff", mapOf("session_id" to session))
                return
            }
        }
        // No route, or the live session could not be started
        attempt.finish("failed", stage, mapOf("reason" to "route_unavailable"))
        IosToastCenter.show("暂无可用路线")
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a generic
        // failure.
        throw error
    } catch (error: Exception) {
        // Any other exception is recorded under the current stage, with no reason entry.
        attempt.finish("failed", stage)
        IosToastCenter.show("路线规划失败")
    } finally {
        // Runs on every exit, including cancellation and errors
        attempt.finish("cancelled", stage)
    }
}
