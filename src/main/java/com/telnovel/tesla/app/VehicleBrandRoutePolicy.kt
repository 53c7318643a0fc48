/*
 * Decides which routes may show Tesla vehicle data: these are allowed only when the saved brand is
 * Tesla and no other brand is active at runtime. Routes outside the Tesla data list are always
 * allowed.
 */
package com.telnovel.tesla.app

internal fun vehicleBrandAllowsTeslaData(
    persistedBrand: String?,
    runtimeOtherBrand: String? = null
): Boolean = persistedBrand == TeslaVehicleBrand && runtimeOtherBrand == null

internal fun isTeslaVehicleDataRoute(route: AppRoute): Boolean = route == AppRoute.Trips ||
    route is AppRoute.TripsRequest || route is AppRoute.TripDetail ||
    route == AppRoute.ChargingHistory || route is AppRoute.ChargingHistoryRequest ||
    route is AppRoute.ChargingSessionDetail || route == AppRoute.LiveCharging ||
    route is AppRoute.ChargingStatus || route == AppRoute.TeslaProfiles

internal fun vehicleBrandAllowsExternalRoute(route: AppRoute, persistedBrand: String?): Boolean =
    !isTeslaVehicleDataRoute(route) || vehicleBrandAllowsTeslaData(persistedBrand)
