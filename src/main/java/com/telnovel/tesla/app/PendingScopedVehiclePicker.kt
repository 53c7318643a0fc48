/*
 * Holds a picker request and its owner; requestedVin stays mutable, initially null.
 */
package com.telnovel.tesla.app

internal data class PendingScopedVehiclePicker(
    val route: AppRoute.VehiclePicker.Request,
    val owner: VehiclePickerOwner,
    val sendRevision: Long? = null,
    var requestedVin: String? = null
)
