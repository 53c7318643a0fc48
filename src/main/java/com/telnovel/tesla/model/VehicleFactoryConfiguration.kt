/*
 * Holds factory options for the vehicle with the given VIN; each option may be null.
 */
package com.telnovel.tesla.model

data class VehicleFactoryConfiguration(
    val vin: String,
    val carType: String? = null,
    val wheelType: String? = null,
    val trimBadging: String? = null,
    val performancePackage: String? = null,
    val exteriorColor: String? = null
)
