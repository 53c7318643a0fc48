/*
 * Plain holder for a phone owner, phone generation, profile slot and environment.
 */
package com.telnovel.tesla.app

internal class OfflineWidgetTripAccess(
    val phoneOwner: String?,
    val phoneGeneration: Long,
    val profileSlot: String,
    val environment: String,
)
