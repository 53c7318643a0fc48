/*
 * Describes one saved Tesla account in a slot, optionally flagged for reauthorization.
 */
package com.telnovel.tesla.app

data class TeslaAuthorizationProfile(
    val slot: String,
    val teslaUserId: String,
    val name: String,
    val needsReauthorization: Boolean = false,
)
