/*
 * Holds an identified set of external navigation options with a staleness flag.
 */
package com.telnovel.tesla.app

data class VehicleFinderNavigationOffer(val id: Long, val options: List<ExternalNavigationOption>, val stale: Boolean)
