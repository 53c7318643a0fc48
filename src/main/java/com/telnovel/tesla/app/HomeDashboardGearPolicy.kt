/*
 * Turns gear readings, together with screen and membership state, into a single dashboard action.
 * A gear that differs from the last one becomes pending. P also raises a parking-cleanup flag that
 * consumeParkingCleanup reads once. The pending gear is held until update or an acknowledge call
 * clears it, so later calls can retry while a transition is busy. While not resumed, gear changes
 * are still recorded but never acted on.
 */
package com.telnovel.tesla.app

internal class HomeDashboardGearPolicy {
    private var lastGear: String? = null
    private var pendingGear: String? = null
    private var parkingCleanupPending = false

    fun reset() {
        lastGear = null
        pendingGear = null
        parkingCleanupPending = false
    }

    fun consumeParkingCleanup(): Boolean {
        val pending = parkingCleanupPending
        parkingCleanupPending = false
        return pending
    }

    fun acknowledgeDashboardParking() {
        if (pendingGear == "P") pendingGear = null
    }

    fun acknowledgeDashboardEntry() {
        if (
            pendingGear == "D" || pendingGear == "R"
        ) {
            pendingGear = null
        }
    }

    fun update(
        gear: String?,
        resumed: Boolean,
        homeVisible: Boolean,
        dashboardRequested: Boolean,
        dashboardVisible: Boolean,
        transitionBusy: Boolean,
        membershipActive: Boolean,
        dashboardEntryReady: Boolean,
    ): HomeDashboardGearAction {
        if (gear == null) return HomeDashboardGearAction.NONE
        // Only a change of gear re-arms pendingGear; the same gear reported again leaves it as it
        // is.
        if (gear != lastGear) {
            lastGear = gear
            pendingGear = gear
            parkingCleanupPending = gear == "P"
        }
        if (!resumed) return HomeDashboardGearAction.NONE
        when (pendingGear) {
            null -> return HomeDashboardGearAction.NONE
            "P" -> {
                // P stays pending and RETURN_HOME repeats on each call until
                // acknowledgeDashboardParking runs or home is visible and idle.
                if (dashboardVisible) return HomeDashboardGearAction.RETURN_HOME
                if (homeVisible && !transitionBusy) pendingGear = null
                return HomeDashboardGearAction.NONE
            }
            "D", "R" -> {
                // A dashboard already requested, or an inactive membership, drops the D/R request.
                if (dashboardRequested || !membershipActive) {
                    pendingGear = null
                    return HomeDashboardGearAction.NONE
                }
                // ENTER_DASHBOARD leaves D/R pending until acknowledgeDashboardEntry clears it.
                return if (dashboardEntryReady && homeVisible && !transitionBusy) {
                    HomeDashboardGearAction.ENTER_DASHBOARD
                } else {
                    HomeDashboardGearAction.NONE
                }
            }
            else -> {
                pendingGear = null
                return HomeDashboardGearAction.NONE
            }
        }
    }
}
