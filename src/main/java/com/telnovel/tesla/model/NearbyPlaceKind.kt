/*
 * Enumerates nearby place categories: parking spots or charging stations.
 */
package com.telnovel.tesla.model

enum class NearbyPlaceKind {
    PARKING,
    CHARGING_STATION,
}
