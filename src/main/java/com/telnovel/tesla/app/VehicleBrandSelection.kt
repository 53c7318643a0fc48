/*
 * Holds a chosen vehicle brand and optional model identifier.
 */
package com.telnovel.tesla.app

data class VehicleBrandSelection(
    val brand: String,
    val modelIdentifier: String? = null
) {
    /**
     * Case-sensitive exact match, so "tesla" yields false.
     */
    val isTesla: Boolean
        get() = brand == "Tesla"
}
