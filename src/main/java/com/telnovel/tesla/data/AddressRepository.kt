/*
 * Default nearby search radius per kind: 3 km parking, 5 km charging.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.NearbyPlaceKind

val NearbyPlaceKind.defaultRadiusMeters: Int
    get() = when (this) {
        NearbyPlaceKind.PARKING -> 3_000
        NearbyPlaceKind.CHARGING_STATION -> 5_000
    }
