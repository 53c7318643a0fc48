/*
 * Routes address lookups either to a signed repository or to the platform geocoder, depending on
 * the country around the caller's bias coordinate. A bias is kept only when it is a valid WGS84
 * coordinate and both consent callbacks allow it. Its region is found by reverse geocoding and
 * cached under a mutex. Searches with no region, or with region CN, go to the signed repository,
 * and other regions use the system geocoder with a local query and then a global one. Consent and
 * cancellation are checked again around each remote call, and routes, nearby places and plain
 * reverse geocoding pass straight through.
 */
package com.telnovel.tesla.data

import android.content.Context
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.AddressSuggestion
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NearbyPlaceKind
import java.io.IOException
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The two consent callbacks are invoked again on every check, so a change in consent takes effect
 * during a running search.
 */
internal class RegionalAddressSearchRepository(
    private val signed: AddressSearchRepository,
    private val geocoder: SystemMapGeocoder,
    private val processingAllowed: () -> Boolean,
    private val locationAllowed: () -> Boolean,
    private val clock: Clock = Clock.systemUTC(),
) : AddressSearchRepository {
    /**
     * Builds the system geocoder from the context and keeps the default UTC clock.
     */
    constructor(
        context: Context,
        signed: AddressSearchRepository,
        processingAllowed: () -> Boolean,
        locationAllowed: () -> Boolean,
    ) : this(
        signed = signed,
        geocoder = AndroidSystemMapGeocoder(context),
        processingAllowed = processingAllowed,
        locationAllowed = locationAllowed,
    )

    /**
     * The country code is compared with "CN" and with each result's country code, and the city may
     * be null.
     */
    private data class Region(val countryCode: String, val city: String?)

    private data class RegionLookup(
        val coordinate: MapCoordinate,
        val time: Instant,
        val region: Region?,
    )

    /**
     * A single-entry cache that is read and replaced only while regionLock is held.
     */
    private var lastRegionLookup: RegionLookup? = null
    private val regionLock = Mutex()

    override suspend fun inputTips(
        keyword: String,
        city: String?,
        biasCoordinate: MapCoordinate?,
        cityLimit: Boolean,
    ): List<AddressSuggestion> {
        // A blank keyword returns an empty list before any consent check.
        val query = normalizedQuery(keyword) ?: return emptyList()
        val cityName = normalizedCity(city)
        checkProcessingAllowed()
        val bias = permittedBias(biasCoordinate)
        val region = resolveRegion(bias)
        // A null region covers a missing or disallowed bias and a reverse lookup that gave no
        // country code.
        if (region == null || region.countryCode == "CN") {
            return signed.inputTips(query, cityName, bias, cityLimit).also {
                // Consent is checked again after the call, so a result is thrown away if consent
                // or location access was withdrawn while it ran.
                checkProcessingAllowed(bias)
            }
        }
        return searchAbroad(query, cityName, cityLimit, bias, region, false)
            .map { place ->
                AddressSuggestion(place.id, place.name, place.address, place.cityName, place)
            }
    }

    override suspend fun search(
        keyword: String,
        city: String?,
        page: Int,
        biasCoordinate: MapCoordinate?,
        cityLimit: Boolean,
    ): List<AddressPlace> {
        val query = normalizedQuery(keyword) ?: return emptyList()
        val cityName = normalizedCity(city)
        // Page is validated after the blank check, so a blank keyword with page 0 still returns an
        // empty list.
        require(page in 1..50) { "page must be in 1..50" }
        checkProcessingAllowed()
        val bias = permittedBias(biasCoordinate)
        val region = resolveRegion(bias)
        if (region == null || region.countryCode == "CN") {
            // The geocoder fallback below applies only when there is no region at all, no city
            // restriction and the first page is requested.
            if (region != null || cityLimit || cityName != null || page != 1) {
                return signed.search(query, cityName, page, bias, cityLimit).also {
                    checkProcessingAllowed(bias)
                }
            }
            // I/O and server errors fall back to the system geocoder; other repository errors propagate.
            val signedOutcome = try {
                Result.success(signed.search(query, cityName, page, bias, cityLimit))
            } catch (error: IOException) {
                Result.failure(error)
            } catch (error: TeslaRepositoryException) {
                // For example, "http_503" falls back, while "http_404" is rethrown.
                if (!error.reasonCode.startsWith("http_5")) throw error
                Result.failure(error)
            }
            val signedPlaces = signedOutcome.getOrNull()
            if (signedPlaces?.isNotEmpty() == true) {
                checkProcessingAllowed(bias)
                return signedPlaces
            }
            checkProcessingAllowed()
            val systemPlaces = toPlaces(geocoder.search(query, null))
            checkProcessingAllowed()
            // If the geocoder finds nothing, the signed outcome decides the result: an empty list
            // on success, otherwise its stored error is rethrown.
            return if (systemPlaces.isNotEmpty()) systemPlaces else signedOutcome.getOrThrow()
        }
        // The geocoder has no paging, so only page 1 returns results outside China.
        if (page != 1) return emptyList()
        return searchAbroad(query, cityName, cityLimit, bias, region, true)
    }

    override suspend fun drivingRoutes(
        origin: MapCoordinate,
        destination: MapCoordinate,
        destinationName: String?,
        resolveDestinationAnchor: Boolean,
        includeAlternatives: Boolean,
    ): List<DrivingRouteCandidate> = signed.drivingRoutes(
        origin,
        destination,
        destinationName,
        resolveDestinationAnchor,
        includeAlternatives,
    )

    override suspend fun nearby(
        origin: MapCoordinate,
        kind: NearbyPlaceKind,
        radiusMeters: Int,
    ): List<AddressPlace> = signed.nearby(origin, kind, radiusMeters)

    override suspend fun reverseGeocode(coordinate: MapCoordinate): AddressPlace? =
        signed.reverseGeocode(coordinate)

    override suspend fun reverseGeocodeSavedPlace(coordinate: MapCoordinate): AddressPlace? {
        require(coordinate.isValid) { "invalid saved place coordinate" }
        checkProcessingAllowed()
        // The result coordinate is this converted centre stamped with the system country, not the
        // geocoder's own place coordinate.
        val wgsCenter = CoordinateTransforms.convert(coordinate, CoordinateSystem.WGS84)
        val address = geocoder.reverse(wgsCenter)
        checkProcessingAllowed()
        val systemCountry = address?.countryCode
        // A non-CN address without a place yields null rather than falling back.
        if (systemCountry != null && systemCountry != "CN") {
            return address.place?.copy(
                coordinate = wgsCenter.copy(countryCode = systemCountry),
            )
        }
        return signed.reverseGeocodeSavedPlace(coordinate)
    }

    private suspend fun searchAbroad(
        keyword: String,
        city: String?,
        cityLimit: Boolean,
        bias: MapCoordinate?,
        region: Region,
        paginated: Boolean,
    ): List<AddressPlace> {
        // An explicit city always wins, and the region's city is used only when results must be
        // limited to a city.
        val requestedCity = city ?: region.city.takeIf { cityLimit }
        if (cityLimit && requestedCity == null) return emptyList()
        // For example, keyword "cafe" with city "Berlin" becomes "cafe, Berlin".
        val searchQuery = requestedCity?.let { "$keyword, $it" } ?: keyword
        // A biased local search runs only when no city was given or the city matches the region's
        // city, ignoring case.
        val abroadCity = city == null || city.equals(region.city, ignoreCase = true)
        checkProcessingAllowed(bias)
        val abroad = if (abroadCity) geocoder.search(searchQuery, bias) else null
        checkProcessingAllowed(bias)
        val abroadPlaces = toPlaces(
            addresses = abroad,
            country = region.countryCode,
            city = requestedCity.takeIf { cityLimit },
        )
        if (abroadPlaces.isNotEmpty()) return abroadPlaces
        // For suggestions, a local search that returned a list stops here even if filtering
        // emptied it, while paginated search goes on to the global query.
        if (!paginated && abroadCity && abroad != null) return abroadPlaces
        val global = geocoder.search(searchQuery, null)
        checkProcessingAllowed(bias)
        // The error is raised only when both geocoder calls returned null.
        if (global == null && abroad == null) {
            throw TeslaRepositoryException("system_address_search_unavailable")
        }
        // Global results are filtered by city only, not by the region's country.
        return toPlaces(
            addresses = global,
            city = requestedCity.takeIf { cityLimit },
        )
    }

    /**
     * Returns null unless every condition holds, so the bias never reaches the geocoder without
     * both consents.
     */
    private fun permittedBias(coordinate: MapCoordinate?): MapCoordinate? =
        coordinate.takeIf {
            it != null &&
                it.isValid &&
                it.system == CoordinateSystem.WGS84 &&
                processingAllowed() &&
                locationAllowed()
        }

    private suspend fun resolveRegion(bias: MapCoordinate?): Region? {
        if (bias == null) return null
        return regionLock.withLock {
            checkProcessingAllowed(bias)
            val now = clock.instant()
            lastRegionLookup?.takeIf { cached ->
                val maximumAgeSeconds = if (cached.region == null) 60L else 1_800L
                val age = Duration.between(cached.time, now).seconds
                age in 0 until maximumAgeSeconds &&
                    dashboardLocationDistanceMeters(cached.coordinate, bias) < 1_000.0
            }?.let { return@withLock it.region }

            val address = geocoder.reverse(bias)
            checkProcessingAllowed(bias)
            val country = address?.countryCode
            // A null region is still cached, which sends searches to the signed repository.
            val resolved = if (address == null || country == null) {
                null
            } else {
                Region(country, address.city)
            }
            lastRegionLookup = RegionLookup(bias, now, resolved)
            resolved
        }
    }

    /**
     * Cancellation is checked first, then processing consent, then location consent only when a
     * bias is involved.
     */
    private suspend fun checkProcessingAllowed(bias: MapCoordinate? = null) {
        currentCoroutineContext().ensureActive()
        if (!processingAllowed()) {
            throw TeslaRepositoryException("privacy_consent_required")
        }
        if (bias != null && !locationAllowed()) {
            throw TeslaRepositoryException("address_location_unavailable")
        }
    }

    /**
     * Drops addresses outside the given country or city and those without a place. It stamps each
     * coordinate with the address country and keeps only valid WGS84 places. Duplicates are
     * removed by name and coordinate, ignoring the country code.
     */
    private fun toPlaces(
        addresses: List<SystemMapAddress>?,
        country: String? = null,
        city: String? = null,
    ): List<AddressPlace> = (addresses ?: emptyList())
        .asSequence()
        .filter { address ->
            (country == null || country == address.countryCode) &&
                (city == null || city.equals(address.city, ignoreCase = true))
        }
        .mapNotNull { address ->
            val place = address.place ?: return@mapNotNull null
            place.copy(coordinate = place.coordinate.copy(countryCode = address.countryCode))
        }
        .filter { place ->
            place.coordinate.system == CoordinateSystem.WGS84 && place.coordinate.isValid
        }
        .distinctBy { place -> place.name to place.coordinate.copy(countryCode = null) }
        .toList()

    /**
     * The length limit applies after trimming, and longer text throws IllegalArgumentException.
     */
    private fun normalizedQuery(query: String): String? =
        query.trim().takeIf { trimmed ->
            trimmed.isNotEmpty()
        }?.also { require(it.length <= 120) { "text is too long" } }

    /**
     * Like normalizedQuery but with a limit of 80 characters, and a null or blank city becomes
     * null.
     */
    private fun normalizedCity(city: String?): String? =
        city?.trim()?.takeIf { trimmed ->
            trimmed.isNotEmpty()
        }?.also { require(it.length <= 80) { "text is too long" } }
}
