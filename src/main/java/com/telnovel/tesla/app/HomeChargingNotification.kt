/*
 * Holds a notification id, a focus flag and an optional price session id.
 */
package com.telnovel.tesla.app

internal data class HomeChargingNotification(
    val id: Long,
    val needsFocus: Boolean,
    val priceSessionId: String? = null,
)
