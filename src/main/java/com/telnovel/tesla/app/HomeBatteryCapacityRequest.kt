/*
 * Pairs a capacity in kilowatt-hours with the owner it was entered for.
 */
package com.telnovel.tesla.app

internal class HomeBatteryCapacityRequest(
    internal val owner: HomeControlOwner,
    internal val kilowattHours: Double,
)
