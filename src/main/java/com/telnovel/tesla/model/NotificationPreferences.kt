/*
 * Opt-in flags for trip-finished and charging-status notifications; both default off.
 */
package com.telnovel.tesla.model

data class NotificationPreferences(
    val tripFinished: Boolean = false,
    val chargingStatus: Boolean = false,
)
