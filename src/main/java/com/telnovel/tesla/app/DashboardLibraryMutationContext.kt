/*
 * Carries the base URL, vehicle brand and optional profile slot and revision.
 */
package com.telnovel.tesla.app

data class DashboardLibraryMutationContext(
    val baseUrl: String,
    val vehicleBrand: String,
    val teslaProfileSlot: String? = null,
    val teslaProfileRevision: Long? = null,
)
