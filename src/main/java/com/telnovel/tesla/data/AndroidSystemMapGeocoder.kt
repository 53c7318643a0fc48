/*
 * Turns free-text queries and coordinates into addresses with the platform Geocoder, and gives the
 * dashboard a locality name taken from a reverse lookup. Both search and reverse go through
 * lookup. It uses the listener-based API on newer Android versions and the blocking call
 * elsewhere, and gives up after four seconds. Raw Address objects are then shaped by toMapAddress
 * into SystemMapAddress values. search narrows results to a box around the near point when one is
 * given.
 */
package com.telnovel.tesla.data

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.math.cos
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class AndroidSystemMapGeocoder(
    context: Context
) : SystemMapGeocoder, DashboardLocalityProvider {
    /**
     * Keeps only the application context, so the geocoder never holds on to a shorter-lived caller
     * context.
     */
    private val application = context.applicationContext

    override suspend fun search(
        query: String,
        near: MapCoordinate?
    ): List<SystemMapAddress>? {
        // Without a near point, the unbounded overloads are used. Either way, at most 5 results
        // are requested.
        val bounds = near?.let(::Bounds)
        return lookup(
            async = { geocoder, listener ->
                if (bounds == null) {
                    geocoder.getFromLocationName(query, 5, listener)
                } else {
                    geocoder.getFromLocationName(
                        query,
                        5,
                        bounds.south,
                        bounds.west,
                        bounds.north,
                        bounds.east,
                        listener
                    )
                }
            },
            legacy = { geocoder ->
                @Suppress("DEPRECATION")
                if (bounds == null) {
                    geocoder.getFromLocationName(query, 5)
                } else {
                    geocoder.getFromLocationName(
                        query,
                        5,
                        bounds.south,
                        bounds.west,
                        bounds.north,
                        bounds.east
                    )
                }
            }
        )?.map { it.toMapAddress() }
    }

    /**
     * Null when the lookup fails or the address has neither a locality nor a subAdminArea.
     */
    override suspend fun locality(coordinate: MapCoordinate): String? = reverse(coordinate)?.city

    /**
     * Asks for a single result and pins the returned place to the queried coordinate rather than
     * to the geocoder's own position.
     */
    override suspend fun reverse(coordinate: MapCoordinate): SystemMapAddress? {
        return lookup(
            async = { geocoder, listener ->
                geocoder.getFromLocation(
                    coordinate.latitude,
                    coordinate.longitude,
                    1,
                    listener
                )
            },
            legacy = { geocoder ->
                @Suppress("DEPRECATION")
                geocoder.getFromLocation(coordinate.latitude, coordinate.longitude, 1)
            }
        )?.firstOrNull()?.toMapAddress(coordinate)
    }

    private suspend fun lookup(
        async: (Geocoder, Geocoder.GeocodeListener) -> Unit,
        legacy: (Geocoder) -> List<Address>?
    ): List<Address>? {
        // For search, null means no lookup happened, while an empty list means one ran and found
        // nothing.
        if (!Geocoder.isPresent()) return null
        return withTimeoutOrNull(4000L) {
            suspendCancellableCoroutine { continuation ->
                val completed = AtomicBoolean(false)

                // Resumes only once, whichever callback or failure arrives first.
                fun finish(result: List<Address>?) {
                    if (completed.compareAndSet(false, true)) {
                        continuation.resume(result)
                    }
                }

                try {
                    val geocoder = Geocoder(application)
                    // From TIRAMISU onward the listener overloads return without blocking. On
                    // older versions only the blocking calls exist.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        async(
                            geocoder,
                            object : Geocoder.GeocodeListener {
                                override fun onGeocode(addresses: MutableList<Address>) {
                                    finish(addresses)
                                }

                                override fun onError(errorMessage: String?) {
                                    finish(null)
                                }
                            }
                        )
                    } else {
                        // The blocking call runs on legacyDispatcher, at most two at a time. The
                        // isActive check skips the work if the timeout has already cancelled the
                        // wait. runCatching turns any thrown error into null.
                        legacyDispatcher.dispatch(continuation.context, Runnable {
                            if (continuation.isActive) {
                                val result = runCatching { legacy(geocoder) }.getOrNull()
                                finish(result)
                            }
                        })
                    }
                } catch (e: Exception) {
                    // Covers failures while constructing the Geocoder or starting the listener
                    // call.
                    finish(null)
                }
            }
        }
    }

    private data class Bounds(
        val south: Double,
        val west: Double,
        val north: Double,
        val east: Double
    ) {
        /**
         * Latitude spans 0.225 degrees each way, clamped at the poles. Longitude is widened by
         * 1/cos(latitude) so the box stays roughly square on the ground. At latitude 60 the delta
         * is 0.45, so longitude 10 gives west 9.55 and east 10.45.
         */
        constructor(center: MapCoordinate) : this(
            south = (center.latitude - 0.225).coerceAtLeast(-90.0),
            west = (center.longitude - longitudeDelta(center.latitude)).coerceAtLeast(-180.0),
            north = (center.latitude + 0.225).coerceAtMost(90.0),
            east = (center.longitude + longitudeDelta(center.latitude)).coerceAtMost(180.0)
        )
    }

    companion object {
        private val legacyDispatcher =
            Dispatchers.IO.limitedParallelism(2)
        /**
         * Matches after uppercasing. Anything but exactly two letters becomes a null country code.
         */
        private val isoCountryCode = Regex("[A-Z]{2}")

        private fun longitudeDelta(latitude: Double): Double {
            // The floor keeps the divisor above zero at the poles, capping the delta at 22.5
            // degrees.
            val cosine = cos(Math.toRadians(latitude)).coerceAtLeast(0.01)
            return 0.225 / cosine
        }

        private fun Address.toMapAddress(pin: MapCoordinate? = null): SystemMapAddress {
            val countryCode = countryCode.text()?.uppercase(Locale.ROOT)
                ?.takeIf(isoCountryCode::matches)
            // Falls back to subAdminArea when the address has no locality.
            val locality = locality.text() ?: subAdminArea.text()
            // A pin takes precedence. Otherwise the address's own position is used, and only if it
            // forms a valid WGS84 coordinate.
            val coordinate = pin ?: if (hasLatitude() && hasLongitude()) {
                MapCoordinate(
                    latitude,
                    longitude,
                    system = CoordinateSystem.WGS84
                ).takeIf(MapCoordinate::isValid)
            } else {
                null
            }
            val addressLine = getAddressLine(0).text()
            val lineName = listOfNotNull(subThoroughfare.text(), thoroughfare.text())
                .joinToString(" ")
                .text()
            // Drops a feature name that only repeats the house number. For subThoroughfare "12"
            // and thoroughfare "Main St", the title becomes "12 Main St" instead of "12".
            val featureName = featureName.text()
                ?.takeIf { it != subThoroughfare }
            // Order of preference: feature name, then street line, then first address line, then
            // locality.
            val title = featureName ?: lineName ?: addressLine ?: locality
            // A place is built only when both a coordinate and a title exist, and the !! holds
            // because the takeIf already required a title. The address line becomes the subtitle
            // only when it differs from the title.
            val place = coordinate?.takeIf { title != null }?.let {
                AddressPlace(
                    null,
                    title!!,
                    addressLine?.takeIf { line -> line != title },
                    it,
                    null,
                    null,
                    cityName = locality
                )
            }
            // Country code and city are returned even when no place could be built.
            return SystemMapAddress(
                place = place,
                countryCode = countryCode,
                city = locality
            )
        }

        /**
         * Trims the text and maps null or blank values to null.
         */
        private fun String?.text(): String? = this?.trim().orEmpty().takeIf { it.isNotEmpty() }
    }
}
