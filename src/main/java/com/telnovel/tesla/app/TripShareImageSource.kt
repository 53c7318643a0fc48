/*
 * Distinguishes the two sources a trip share image can come from.
 */
package com.telnovel.tesla.app

enum class TripShareImageSource {
    TRIP_DETAIL,
    DRIVING_REPORT,
}
