/*
 * Identifies whose trips are shown. Snapshots count as reusable only when the phone generation,
 * profile slot, issuer and authorization generation are all present.
 */
package com.telnovel.tesla.app

internal data class TripPeriodOwner(
    val authorization: WeeklyTripOwner,
    val phoneOwner: String?,
    val phoneGeneration: Long?,
    val profileSlot: String?,
) {
    val canReuseSnapshots: Boolean
        get() = phoneGeneration != null &&
            !profileSlot.isNullOrBlank() &&
            !authorization.issuer.isNullOrBlank() &&
            !authorization.authorizationGeneration.isNullOrBlank()
}
