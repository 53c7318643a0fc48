package com.telnovel.tesla.network

/** Relative map endpoint paths. */
object TeslaMapEndpoints {
    /**
     * Every map endpoint is a GET under the same speed/tesla/ prefix as TeslaEndpoints, with no
     * leading slash.
     */
    val AddressInputTips = ApiEndpoint(HttpMethod.GET, "speed/tesla/map/address-inputtips")
    val AddressSearch = ApiEndpoint(HttpMethod.GET, "speed/tesla/map/address-search")
    val NearbyParking = ApiEndpoint(HttpMethod.GET, "speed/tesla/map/nearby-parking")
    val NearbyChargingStations = ApiEndpoint(
        HttpMethod.GET,
        "speed/tesla/map/nearby-charging-stations"
    )
    val DrivingRoutes = ApiEndpoint(HttpMethod.GET, "speed/tesla/map/driving-routes")
    val ReverseGeocode = ApiEndpoint(HttpMethod.GET, "speed/tesla/map/reverse-geocode")
}
