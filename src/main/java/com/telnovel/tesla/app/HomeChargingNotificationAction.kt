/*
 * Actions taken on a home-charging notification, each keyed by the notification id; only SavePrice
 * also carries a unit price.
 */
package com.telnovel.tesla.app

internal sealed interface HomeChargingNotificationAction {
    val id: Long

    data class SavePrice(
        override val id: Long,
        val unitPrice: Double,
    ) : HomeChargingNotificationAction
    data class OpenPrice(override val id: Long) : HomeChargingNotificationAction
    data class DismissPrice(override val id: Long) : HomeChargingNotificationAction
    data class Focused(override val id: Long) : HomeChargingNotificationAction
}
