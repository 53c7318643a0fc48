/*
 * Groups the map lookups, each a GET ApiEndpoint with a fixed path under "speed/tesla/map/". None
 * takes an ID, so every value is built once, when the object is first used, and shared by all
 * callers.
 */
package com.telnovel.tesla.network

/** Relative map endpoint paths. */
internal object TeslaMapEndpoints {
    val addressInputTips = ApiEndpoint(HttpMethod.GET, "speed/tesla/map/address-inputtips")
    val addressSearch = ApiEndpoint(HttpMethod.GET, "speed/tesla/map/address-search")
    val nearbyParking = ApiEndpoint(HttpMethod.GET, "speed/tesla/map/nearby-parking")
    val nearbyChargingStations = ApiEndpoint(
        HttpMethod.GET,
        "speed/tesla/map/nearby-charging-stations"
    )
    val drivingRoutes = ApiEndpoint(HttpMethod.GET, "speed/tesla/map/driving-routes")
    val reverseGeocode = ApiEndpoint(HttpMethod.GET, "speed/tesla/map/reverse-geocode")
}
