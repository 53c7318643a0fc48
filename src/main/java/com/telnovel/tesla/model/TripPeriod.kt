/*
 * Trip periods, each paired with a fixed lowercase string held in wireValue.
 */
package com.telnovel.tesla.model

enum class TripPeriod(val wireValue: String) {
    DAY("day"),
    WEEK("week"),
    MONTH("month"),
    YEAR("year"),
    TOTAL("total"),
}
