/*
 * Builds query maps for address suggestions, place search, nearby places, driving routes and
 * reverse geocoding, then sends them through the injected executor to fixed map endpoints. Each
 * response is decoded with the JSON codec. Every query starts with the request's own parameters in
 * insertion order, then appends the installation's key id and public key. Text inputs are trimmed,
 * blank ones are dropped, and overlong ones are rejected. Coordinates must pass their own validity
 * check before any request is sent, while radii are clamped per place kind instead of being
 * rejected.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.AddressSuggestion
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NearbyPlaceKind
import com.telnovel.tesla.network.AddressJsonCodec
import com.telnovel.tesla.network.InstallationPublicIdentity
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaMapEndpoints

import java.util.Locale

/**
 * Holds no mutable state, so each call builds and sends its own query map.
 */
internal class NetworkAddressSearchRepository(
    private val client: TeslaApiExecutor,
    private val installationIdentity: InstallationPublicIdentity
) : AddressSearchRepository {
    override suspend fun inputTips(
        keyword: String,
        city: String?,
        biasCoordinate: MapCoordinate?,
        cityLimit: Boolean
    ): List<AddressSuggestion> {
        // A null or blank keyword returns an empty list with no network call, while an overlong
        // one throws IllegalArgumentException.
        val normalizedKeyword = normalizedKeyword(keyword) ?: return emptyList()
        val query = mapQuery("keyword" to normalizedKeyword)
        normalizedOptional(city, MAX_CITY_LENGTH)?.let { query["city"] = it }
        biasCoordinate?.let {
            requireCoordinate(it)
            // The pair puts longitude first, so latitude 31.2 and longitude 121.5 become
            // "121.500000,31.200000".
            query["location"] = it.lonLat(decimals = 6)
            query["location_coord_type"] = it.system.wireValue
        }
        query["citylimit"] = cityLimit.toString()
        return client.execute(TeslaMapEndpoints.addressInputTips, query).decode(
            AddressJsonCodec::decodeSuggestions
        ).items
    }

    override suspend fun search(
        keyword: String,
        city: String?,
        page: Int,
        biasCoordinate: MapCoordinate?,
        cityLimit: Boolean
    ): List<AddressPlace> {
        val normalizedKeyword = normalizedKeyword(keyword) ?: return emptyList()
        // The page is checked only after the keyword, so a blank keyword with page 0 returns an
        // empty list instead of throwing.
        require(page in 1..50) { "page must be in 1..50" }
        val query = mapQuery("keyword" to normalizedKeyword, "page" to page.toString())
        normalizedOptional(city, MAX_CITY_LENGTH)?.let { query["city"] = it }
        biasCoordinate?.let {
            requireCoordinate(it)
            query["location"] = it.lonLat(decimals = 6)
            query["location_coord_type"] = it.system.wireValue
        }
        query["citylimit"] = cityLimit.toString()
        return client.execute(TeslaMapEndpoints.addressSearch, query).decode(
            AddressJsonCodec::decodePlaces
        ).items
    }

    override suspend fun nearby(
        origin: MapCoordinate,
        kind: NearbyPlaceKind,
        radiusMeters: Int
    ): List<AddressPlace> {
        requireCoordinate(origin)
        // Out-of-range radii are clamped rather than rejected: a parking radius of 10000 becomes
        // 5000, and a charging radius of 50 becomes 100.
        val boundedRadius = when (kind) {
            NearbyPlaceKind.PARKING -> radiusMeters.coerceIn(100, 5_000)
            NearbyPlaceKind.CHARGING_STATION -> radiusMeters.coerceIn(100, 50_000)
        }
        val endpoint = when (kind) {
            NearbyPlaceKind.PARKING -> TeslaMapEndpoints.nearbyParking
            NearbyPlaceKind.CHARGING_STATION -> TeslaMapEndpoints.nearbyChargingStations
        }
        // This endpoint takes latitude and longitude as separate eight-decimal fields, unlike the
        // combined longitude-first pair used by search and routes.
        val query = mapQuery(
            "lat" to origin.latitude.fixed(8),
            "lon" to origin.longitude.fixed(8),
            "radius" to boundedRadius.toString(),
            "coordinate_type" to origin.system.wireValue
        )
        return client.execute(endpoint, query).decode(
            AddressJsonCodec::decodePlaces
        ).items
    }

    override suspend fun drivingRoutes(
        origin: MapCoordinate,
        destination: MapCoordinate,
        destinationName: String?,
        resolveDestinationAnchor: Boolean,
        includeAlternatives: Boolean
    ): List<DrivingRouteCandidate> {
        requireCoordinate(origin)
        requireCoordinate(destination)
        val query = mapQuery(
            "origin" to origin.lonLat(decimals = 8),
            "destination" to destination.lonLat(decimals = 8),
            "origin_coord_type" to origin.system.wireValue,
            "destination_coord_type" to destination.system.wireValue
        )
        // Country codes are only sent when both ends resolve to a country other than CN.
        val originCountry = origin.wgs84RouteCountry()?.takeUnless { it == "CN" }
        val destinationCountry = destination.wgs84RouteCountry()?.takeUnless { it == "CN" }
        if (originCountry != null && destinationCountry != null) {
            query["origin_country_code"] = originCountry
            query["destination_country_code"] = destinationCountry
        }
        // Normalization runs before the anchor flag is checked, so an overlong name throws even
        // when resolveDestinationAnchor is false.
        val normalizedDestinationName = normalizedOptional(
            destinationName,
            MAX_DESTINATION_NAME_LENGTH
        )
        // The name is sent only together with the anchor flag, and a blank name suppresses both
        // fields.
        if (resolveDestinationAnchor && normalizedDestinationName != null) {
            query["destination_name"] = normalizedDestinationName
            query["resolve_destination_anchor"] = "true"
        }
        if (includeAlternatives) {
            query["include_alternatives"] = "true"
        }
        return client.execute(TeslaMapEndpoints.drivingRoutes, query).decode(
            AddressJsonCodec::decodeRoutes
        ).items
    }

    override suspend fun reverseGeocode(coordinate: MapCoordinate): AddressPlace? {
        requireCoordinate(coordinate)
        val query = mapQuery(
            "lat" to coordinate.latitude.fixed(8),
            "lon" to coordinate.longitude.fixed(8),
            "coordinate_type" to coordinate.system.wireValue
        )
        // The decoder receives the requested coordinate along with the payload, and the result may
        // be null.
        return client.execute(TeslaMapEndpoints.reverseGeocode, query).decode { payload ->
            AddressJsonCodec.decodeReverseGeocode(payload, coordinate)
        }
    }

    private fun requireCoordinate(coordinate: MapCoordinate) {
        require(coordinate.isValid) {
            "coordinate must be finite, non-zero, and in range"
        }
    }

    // Business parameters followed by the installation's public device identity.
    private fun mapQuery(vararg businessParameters: Pair<String, String>): LinkedHashMap<String, String> {

        // linkedMapOf keeps insertion order, and a business parameter that reuses an identity key
        // name would be overwritten by the identity value added after it.
        return linkedMapOf(
            *businessParameters,
            "device_auth_key_id" to installationIdentity.keyId,
            "device_auth_public_key" to installationIdentity.publicKeyBase64Url
        )
    }

    private fun MapCoordinate.lonLat(decimals: Int): String {
        return "${longitude.fixed(decimals)},${latitude.fixed(decimals)}"
    }

    private fun Double.fixed(decimals: Int): String {
        // Locale.ROOT keeps the decimal separator as a dot on any device locale, so 1.5 with three
        // decimals is always "1.500".
        return "%.${decimals}f".format(Locale.ROOT, this)
    }

    /**
     * The length limit applies after trimming, so surrounding whitespace never counts against it.
     */
    private fun normalizedOptional(value: String?, maxLength: Int): String? {
        val normalized = value
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: return null
        require(normalized.length <= maxLength) { "text is too long" }
        return normalized
    }

    /**
     * The exhaustive when makes any new CoordinateSystem value a compile error until it gets a
     * wire token.
     */
    private val CoordinateSystem.wireValue: String
        get() = when (this) {
            CoordinateSystem.WGS84 -> "wgs84"
            CoordinateSystem.GCJ02 -> "gcj02"
            CoordinateSystem.BD09 -> "bd09"
        }

    private fun normalizedKeyword(keyword: String?): String? {
        return normalizedOptional(keyword, MAX_KEYWORD_LENGTH)
    }

    /**
     * The limits compare against String.length, which counts UTF-16 code units rather than visible
     * characters.
     */
    private companion object {
        const val MAX_KEYWORD_LENGTH = 120
        const val MAX_CITY_LENGTH = 80
        const val MAX_DESTINATION_NAME_LENGTH = 160
    }
}
