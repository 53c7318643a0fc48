/*
 * Pairs an optional plate configuration with a revision tag, "none" by default.
 */
package com.telnovel.tesla.app

data class GenericVehiclePlateRecord(
    val configuration: GenericVehiclePlateConfiguration? = null,
    val revision: String = "none",
)
