package com.telnovel.tesla.app

/**
 * Maps each push notification type to the string matched against the payload's type field.
 */
enum class PushNotificationType(val wireValue: String) {
    MEMBERSHIP_EXPIRED("membership_expired"),
    TRIP_COMPLETE("trip_complete"),
    CHARGING_STARTED("charging_started"),
    CHARGING_COMPLETE("charging_complete"),
    BATTERY_CALIBRATED("battery_calibrated")
}
