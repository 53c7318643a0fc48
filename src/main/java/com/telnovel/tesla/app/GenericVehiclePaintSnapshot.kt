/*
 * Holds the saved opaque colours by model id and the revision that identifies them.
 */
package com.telnovel.tesla.app

data class GenericVehiclePaintSnapshot(
    val colors: Map<String, Long> = emptyMap(),
    val revision: String = "original"
)
