/*
 * Holds a fixed table of endpoints as singleton properties, each pairing an HTTP method with a
 * relative path under the "speed/" prefix. Paths carry no leading slash and no query string, so
 * whatever builds the full URL has to supply the base and any parameters.
 */
package com.telnovel.tesla.network

internal object CoreEndpoints {
    /**
     * The beta status read is a GET and the activation is a POST, and both share the android-beta
     * path prefix.
     */
    val androidBetaStatus = ApiEndpoint(HttpMethod.GET, "speed/android-beta/status")
    val androidBetaActivate = ApiEndpoint(
        HttpMethod.POST,
        "speed/android-beta/activate",
    )
    val navigationForks = ApiEndpoint(
        HttpMethod.POST,
        "speed/navigation-forks",
    )
    val musicArtwork = ApiEndpoint(
        HttpMethod.GET,
        "speed/music-artwork",
    )
    val appleMusicDeveloperToken = ApiEndpoint(
        HttpMethod.GET,
        "speed/music/apple/developer-token",
    )

    /**
     * The catalog reads from themes through vehicle models are all GETs with fixed paths.
     */
    val themes = ApiEndpoint(HttpMethod.GET, "speed/themes")
    val vehicleAppearance = ApiEndpoint(HttpMethod.GET, "speed/vehicle-appearance")
    val vehicleWraps = ApiEndpoint(HttpMethod.GET, "speed/vehicle-wraps")
    val vehicleWrapPreviewAssets = ApiEndpoint(HttpMethod.GET, "speed/vehicle-wrap-preview-assets")
    val vehicleWrapAssets = ApiEndpoint(HttpMethod.GET, "speed/vehicle-wrap-assets")
    val engineSounds = ApiEndpoint(HttpMethod.GET, "speed/engine-sounds")
    val vehicleModels = ApiEndpoint(HttpMethod.GET, "speed/vehicle-models")
    val vehicleWrapSubmissions = ApiEndpoint(
        HttpMethod.POST,
        "speed/vehicle-wrap-submissions",
    )
    /**
     * This is the only property here with an upper-case name, and callers must refer to it exactly
     * as VINInfo.
     */
    val VINInfo = ApiEndpoint(HttpMethod.GET, "speed/vin-info")
    val teslaBleStrategy = ApiEndpoint(HttpMethod.GET, "speed/tesla-ble-strategy")
    /**
     * The property name and the path differ, so search for the path text when matching this
     * endpoint to server code.
     */
    val regionalChargingTariff = ApiEndpoint(HttpMethod.GET, "speed/reference-electricity-price")
    val membershipRevenueCatSync = ApiEndpoint(
        HttpMethod.POST,
        "speed/membership/revenuecat-sync",
    )
}
