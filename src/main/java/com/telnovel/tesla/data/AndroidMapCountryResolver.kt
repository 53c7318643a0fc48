/*
 * Picks the country code to attach to a route's origin. For a destination with a listed WGS84 code
 * other than CN, routeOrigin checks that the fix is valid WGS84, allowed and fresh. It then uses
 * the origin's own code or asks countryAt, which reverse-geocodes under a mutex and caches up to
 * 16 results in an access-ordered map. Eligibility is checked again after the lookup, and any
 * failed check returns the origin with its code removed.
 */
package com.telnovel.tesla.data

import android.content.Context
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.MapCoordinate
import java.time.Clock
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AndroidMapCountryResolver(
    private val geocoder: SystemMapGeocoder,
    private val clock: Clock = Clock.systemUTC(),
) {
    constructor(context: Context) : this(AndroidSystemMapGeocoder(context))

    private val cacheLock = Mutex()
    private val resolved = LinkedHashMap<MapCoordinate, String>(
        /* initialCapacity = */ 16,
        /* loadFactor = */ 0.75f,
        /* accessOrder = */ true,
    )

    suspend fun routeOrigin(
        fix: DeviceLocationFix,
        destination: MapCoordinate,
        allowed: () -> Boolean,
    ): MapCoordinate {
        currentCoroutineContext().ensureActive()
        val coordinate = fix.coordinate
        val withheld = coordinate.copy(countryCode = null)
        // When the destination has no listed WGS84 code, or has CN, the origin is returned with
        // whatever code it already had.
        if (destination.wgs84RouteCountry() == null || destination.wgs84RouteCountry() == "CN") {
            return coordinate
        }
        if (!originAllowed(coordinate, allowed, fix)) return withheld
        var country = coordinate.wgs84RouteCountry()
        if (country == null) {
            country = try {
                countryAt(coordinate, allowed = { originAllowed(coordinate, allowed, fix) })
            } catch (error: CancellationException) {
                // Cancellation is rethrown, and any other geocoder failure just leaves the country
                // null.
                throw error
            } catch (_: Exception) {
                null
            }
        }
        // This is checked again because the lookup can take long enough for the fix to age out or
        // for allowed() to turn false.
        if (!originAllowed(coordinate, allowed, fix)) return withheld
        return coordinate.copy(countryCode = country?.takeIf { it in RouteCountryCodes })
    }

    private fun originAllowed(
        coordinate: MapCoordinate,
        allowed: () -> Boolean,
        fix: DeviceLocationFix,
    ): Boolean {
        val now = clock.instant()
        // A fresh fix was captured no earlier than now minus 120 s and no later than now plus 1 s.
        return coordinate.isValid &&
            coordinate.system == CoordinateSystem.WGS84 &&
            allowed() &&
            !fix.capturedAt.isBefore(now.minusSeconds(120)) &&
            !fix.capturedAt.isAfter(now.plusSeconds(1))
    }

    suspend fun countryAt(point: MapCoordinate, allowed: () -> Boolean): String? =
        cacheLock.withLock {
            currentCoroutineContext().ensureActive()
            if (!allowed() || !point.isValid || point.system != CoordinateSystem.WGS84) {
                return null
            }
            // Clearing countryCode lets points that differ only in their code share one cache
            // entry.
            val key = point.copy(countryCode = null)
            resolved[key]?.let { return it }
            val country = geocoder.reverse(key)?.countryCode
            currentCoroutineContext().ensureActive()
            if (!allowed()) return null
            return country?.also {
                resolved[key] = it
                // Drop the least recently used entry once the cache grows past 16.
                if (resolved.size > 16) {
                    // Access order moves each cache hit to the end, so the first key is the one
                    // read or written longest ago.
                    resolved.remove(resolved.keys.first())
                }
            }
        }
}
