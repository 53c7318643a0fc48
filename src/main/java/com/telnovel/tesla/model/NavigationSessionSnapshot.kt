/*
 * Immutable navigation session state; sessionId, finalDestinationArrived and startsWithoutFreshGps
 * default to null or false when omitted.
 */
package com.telnovel.tesla.model

data class NavigationSessionSnapshot(
    val active: Boolean,
    val waitingForFreshGps: Boolean,
    val destinationName: String,
    val mapProvider: String?,
    val sessionId: String? = null,
    val finalDestinationArrived: Boolean = false,
    val startsWithoutFreshGps: Boolean = false,
)
