/*
 * Tracks one fallback navigation scope at a time and decides when a destination sampled over BLE
 * becomes a vehicle navigation target. select swaps the scope and bumps a lease, and
 * observeCapability drops any report whose lease no longer matches, so reports from an earlier
 * scope are ignored. A disabled capability opens a window in which current issues or reuses a
 * target. arrive stops new targets near a coordinate that has been reached.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.SessionKey
import java.time.Duration
import java.time.Instant

internal class DashboardVehicleNavigationFallback {
    /**
     * Scope identity without dashboardId. Owners that have once reported a non-null capability
     * stay in confirmedOwners across scope changes, so a missing legacy flag counts as unsupported
     * only for owners never confirmed.
     */
    private data class Authority(
        val session: SessionKey,
        val issuer: String,
        val generation: String,
        val profileSlot: String?,
    )
    private val confirmedOwners = mutableSetOf<Authority>()
    private var ownedScope: DashboardVehicleNavigationFallbackScope? = null
    private var lease = 0L
    private var disabledAt: Instant? = null
    private var scopeStartedAt: Instant? = null
    private var target: DashboardVehicleNavigationTarget? = null
    private var targetId = 0L
    private var arrived: MapCoordinate? = null

    val session: SessionKey? get() = ownedScope?.session
    val hasDisabledCapability: Boolean get() = disabledAt != null

    /**
     * Null when no scope is owned or its session belongs to another vin.
     */
    fun capabilityLease(vin: String): Long? =
        lease.takeIf { session?.vin == vin }

    /**
     * Re-selecting an equal scope, including null twice, changes nothing and returns false.
     * Otherwise the lease increments, which invalidates requests tagged with the old lease, and
     * all target state is cleared.
     */
    fun select(scope: DashboardVehicleNavigationFallbackScope?, now: Instant): Boolean {
        if (scope == ownedScope) return false
        ownedScope = scope
        lease += 1
        scopeStartedAt = now
        disabledAt = null
        target = null
        arrived = null
        return true
    }

    fun observeCapability(
        vin: String,
        requestLease: Long?,
        enabled: Boolean?,
        legacyMissing: Boolean,
        now: Instant,
    ) {
        if (requestLease == null || requestLease != capabilityLease(vin)) return
        // A matching lease implies a session, and so an owned scope, which makes this check hold.
        val scope = requireNotNull(ownedScope)
        val owner = Authority(scope.session, scope.issuer, scope.authorizationGeneration, scope.profileSlot)
        val unsupported = legacyMissing && owner !in confirmedOwners
        if (enabled != null) confirmedOwners += owner
        // Example: for a new owner, legacyMissing with enabled null disables the capability. Once
        // that owner has reported non-null, legacyMissing alone takes the else branch. That branch
        // restarts scopeStartedAt, so only destinations sampled later qualify.
        if (enabled == false || unsupported) {
            disabledAt = now
        } else {
            scopeStartedAt = now
            disabledAt = null
            target = null
        }
    }

    fun current(
        destination: DashboardBleNavigationDestination?,
        now: Instant,
    ): DashboardVehicleNavigationTarget? {
        val eligibilityStartedAt = disabledAt ?: return null
        // Destination is only used within 10 s of the capability being disabled and
        // must have been sampled after the current scope started.
        val coordinate = destination
            ?.takeIf { Duration.between(eligibilityStartedAt, now).toMillis() in 0L..10_000L }
            ?.takeIf { scopeStartedAt?.let { start ->
                !it.sampledAt.isBefore(start)
            } == true }
            ?.coordinate
            ?: run { target = null; return null }

        // After an arrival, destinations within 1,000 m of it yield nothing. A farther destination
        // clears the arrival marker.
        val arrivedCoordinate = arrived
        if (arrivedCoordinate != null) {
            if (dashboardLocationDistanceMeters(arrivedCoordinate, coordinate) <= 1_000.0) return null
            arrived = null
        }
        // A destination within 25 m of the current target reuses it, keeping its id stable.
        // Otherwise the next id is issued.
        target?.let { existing ->
            if (dashboardLocationDistanceMeters(existing.coordinate, coordinate) <= 25.0) return existing
        }
        targetId += 1
        return DashboardVehicleNavigationTarget(targetId, coordinate, now).also { target = it }
    }

    /**
     * Ignored unless it equals the target currently held, so a stale or repeated completion has no
     * effect.
     */
    fun arrive(completed: DashboardVehicleNavigationTarget) {
        if (completed != target) return
        arrived = completed.coordinate
        target = null
    }
}
