/*
 * Describes a vehicle plate by style, number text and an optional preset identifier.
 */
package com.telnovel.tesla.app

data class GenericVehiclePlateConfiguration(
    val style: String,
    val number: String = "",
    val presetIdentifier: String? = null,
) {
    companion object {
        /**
         * Builds an "image-preset" style configuration whose number stays empty.
         */
        fun preset(identifier: String): GenericVehiclePlateConfiguration =
            GenericVehiclePlateConfiguration(style = "image-preset", presetIdentifier = identifier)
    }
}
