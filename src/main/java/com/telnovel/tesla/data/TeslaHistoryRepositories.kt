/*
 * Each validator returns its argument unchanged when it is in range and throws
 * IllegalArgumentException otherwise.
 */
package com.telnovel.tesla.data

fun requireValidUnitPrice(value: Double): Double {
    // A price of 0 is rejected but 100 passes, and NaN fails both comparisons, so it is rejected.
    require(value > 0 && value <= 100) { "unit price must be in (0, 100]" }
    return value
}

fun requireValidTotalCost(value: Double): Double {
    require(value >= 0 && value <= 1_000_000) { "total cost must be in [0, 1000000]" }
    return value
}

fun requireValidBatteryReferenceCapacity(value: Double): Double {
    require(value > 0 && value <= 300) { "reference capacity must be in (0, 300]" }
    return value
}
