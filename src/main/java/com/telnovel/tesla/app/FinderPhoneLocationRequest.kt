package com.telnovel.tesla.app

/**
 * Reordering these constants changes their ordinal values and compareTo order.
 */
enum class FinderPhoneLocationRequest {
    LOCATION,
    PERMISSION,
    APP_SETTINGS,
    LOCATION_SETTINGS
}
