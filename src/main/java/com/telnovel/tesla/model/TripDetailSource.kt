/*
 * Enumerates four fixed source values that a trip detail can carry.
 */
package com.telnovel.tesla.model

enum class TripDetailSource {
    IN_APP,
    DEEP_LINK,
    NOTIFICATION,
    WIDGET,
}
