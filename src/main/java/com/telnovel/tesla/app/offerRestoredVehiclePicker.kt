/*
 * Invokes the picker callback only when offering the restored vehicle picker is allowed.
 */
package com.telnovel.tesla.app

internal fun offerRestoredVehiclePicker(
    canOfferRestoredVehiclePicker: Boolean,
    onOfferRestoredVehiclePicker: () -> Unit,
) {
    if (canOfferRestoredVehiclePicker) onOfferRestoredVehiclePicker()
}
