/*
 * Immutable set of vehicle parameters: mass, battery capacity, rolling resistance, drag area, air
 * density, drive and regeneration efficiencies, regeneration cap, auxiliary load and reference
 * consumption.
 */
package com.telnovel.tesla.data

data class CatalogDemoVehicle(
    val massKilograms: Double,
    val usableBatteryKilowattHours: Double,
    val rollingResistanceCoefficient: Double,
    val dragAreaSquareMeters: Double,
    val airDensityKilogramsPerCubicMeter: Double,
    val driveEfficiency: Double,
    val regenerationEfficiency: Double,
    val maximumRegenerationKilowatts: Double,
    val auxiliaryKilowatts: Double,
    val referenceConsumptionKilowattHoursPer100Kilometers: Double,
)
