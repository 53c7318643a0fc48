/*
 * Holds an immutable loading flag, optional progress value and optional error message.
 */
package com.telnovel.tesla.app

data class GenericVehicleModelStatus(
    val loading: Boolean = false,
    val progress: Float? = null,
    val error: String? = null
)
