/*
 * Lists the two kinds that the state map keys its entries by.
 */
package com.telnovel.tesla.data

enum class PushNotificationPreferenceKind {
    TRIP_FINISHED,
    CHARGING_STATUS,
}
