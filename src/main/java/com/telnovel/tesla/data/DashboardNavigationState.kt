/*
 * Parses a dashboard navigation JSON payload into a service snapshot, which carries an optional
 * GCJ-02 route polyline. Malformed or mismatched input is rejected by throwing, through
 * JSONObject, require or error, rather than returning null. decodeDashboardNavigation wraps the
 * parser and keeps only the route. isLegacyDashboardNavigationMissing recognises one specific 404
 * response body.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NavigationMapSnapshot

import java.time.Instant

import org.json.JSONObject

/**
 * Returns null for disabled, idle or ended navigation, but still throws on invalid payloads.
 */
fun decodeDashboardNavigation(
    json: String,
    expectedVin: String,
    receivedAt: Instant,
): NavigationMapSnapshot? =
    decodeDashboardNavigationSnapshot(json, expectedVin, receivedAt).route

/**
 * enabled is null whenever the payload reported no vin.
 */
data class DashboardNavigationServiceSnapshot(
    val enabled: Boolean?,
    val servicePlanned: Boolean,
    val route: NavigationMapSnapshot?,
)

fun decodeDashboardNavigationSnapshot(
    json: String,
    expectedVin: String,
    receivedAt: Instant,
): DashboardNavigationServiceSnapshot {
    val root = JSONObject(json)
    require(root.opt("ok") == true)
    val navigation = root.getJSONObject("navigation")
    require(navigation.opt("schemaVersion") == 1)
    val state = navigation.getString("state")
    require(state in setOf("idle", "matching", "active", "ended"))
    require(navigation.opt("enabled") is Boolean)
    val reportedVin = navigation.opt("vin") as? String
    require(!navigation.has("vin") || navigation.isNull("vin") || reportedVin != null)
    /**
     * The vin must match the expected one ignoring case; a missing vin is accepted only in the
     * idle state.
     */
    require(reportedVin?.equals(expectedVin, ignoreCase = true) == true || reportedVin == null && state == "idle")
    val enabled = navigation.getBoolean("enabled")
    val reportedEnabled = enabled.takeIf { reportedVin != null }
    /**
     * Marks an enabled service that reports a vehicle but has no route in progress.
     */
    val servicePlanned = enabled && reportedVin != null && state in setOf("idle", "ended")
    val baseSnapshot = DashboardNavigationServiceSnapshot(reportedEnabled, servicePlanned, null)
    /**
     * The "matching" state and "active" without an explicit null route continue to the route
     * parsing below.
     */
    if (!enabled || state == "idle" || state == "ended" ||
        state == "active" && navigation.has("route") && navigation.isNull("route")
    ) return baseSnapshot

    val sessionId = navigation.getString("sessionId")
    require(sessionId.isNotBlank())
    /**
     * Fractional numbers are truncated by toLong, so 1.9 becomes 1 and still passes the check
     * against 1.
     */
    val revision = navigation.opt("revision") as? Number ?: error("missing navigation revision")
    val revisionValue = revision.toLong()
    require(revisionValue >= 1)
    val routeVersion = navigation.opt("routeVersion") as? Number ?: error("missing navigation route version")
    val routeVersionValue = routeVersion.toLong()
    require(routeVersionValue >= 1)
    val referenceRoute = navigation.optJSONObject("referenceRoute")
    /**
     * referenceRoute wins over route, and the coordinateType check is read from whichever of the
     * two objects is used.
     */
    val route = referenceRoute ?: navigation.optJSONObject("route") ?: return baseSnapshot
    if (referenceRoute != null) {
        require(referenceRoute.getString("coordinateType") == "gcj02")
        require(referenceRoute.getString("sampledAt").isNotBlank())
    } else {
        require(navigation.getString("coordinateType") == "gcj02")
    }
    val encodedPolyline = route.getString("polyline")
    require(encodedPolyline.length <= 2_000_000)
    // Points are "longitude,latitude" pairs separated by ';'.
    val polyline = encodedPolyline.split(';').map { item ->
        val parts = item.split(',')
        require(parts.size == 2)
        // The second field is the latitude, so "120.5,30.2" becomes latitude 30.2 and longitude
        // 120.5.
        MapCoordinate(parts[1].toDouble(), parts[0].toDouble(), CoordinateSystem.GCJ02)
            .also { coordinate -> require(coordinate.isValid) }
    }
    /**
     * An empty polyline string splits into one empty item, which already fails the two-part check
     * above.
     */
    require(polyline.size in 2..100_000)

    return baseSnapshot.copy(
        route = NavigationMapSnapshot(
            sessionId = sessionId,
            revision = revisionValue,
            state = state,
            route = polyline,
            receivedAt = receivedAt,
            routeVersion = routeVersionValue,
        ),
    )
}

/**
 * Any other status, or a body that is not valid JSON, gives false.
 */
fun isLegacyDashboardNavigationMissing(status: Int, body: String): Boolean =
    status == 404 && runCatching {
        val root = JSONObject(body)
        root.opt("ok") == false && root.opt("error") == "not_found"
    }.getOrDefault(false)
