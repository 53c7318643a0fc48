/*
 * Serves device positions from Android's LocationManager through several paths. An availability
 * check gates every path on consent, precise-location permission and the location service.
 * currentLocation returns the best cached fix within an age limit and 50 m accuracy, or else makes
 * a live request bounded by a timeout. The continuous flows bridge a LocationListener through
 * continuousLocationFixes, and a GNSS flow reports how many satellites were used in the fix.
 * processingAllowed is checked again at each point where data is delivered. Failures surface as
 * DeviceLocationException with short string codes.
 */
package com.telnovel.tesla.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DeviceGnssStatus
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.MapCoordinate
import java.time.Clock
import java.time.Instant
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.map

/**
 * processingAllowed is a consent gate that is polled repeatedly rather than read once, and
 * requestTimeoutMilliseconds bounds only the live request in currentLocation.
 */
class AndroidLocationRepository(
    context: Context,
    private val clock: Clock = Clock.systemUTC(),
    private val requestTimeoutMilliseconds: Long = 12_000L,
    private val processingAllowed: () -> Boolean = { true },
) : DeviceLocationRepository {
    private val applicationContext = context.applicationContext
    // Construction throws IllegalStateException when the system offers no LocationManager.
    private val locationManager =
        applicationContext.getSystemService(LocationManager::class.java)
            ?: error("LocationManager unavailable")

    // Consent is checked first, so withdrawn consent reports PERMISSION_REQUIRED just like a
    // missing permission. This method never returns TEMPORARILY_UNAVAILABLE, though callers handle
    // it.
    override fun availability(): LocationAvailability = when {
        !processingAllowed() -> LocationAvailability.PERMISSION_REQUIRED
        !hasPreciseLocationPermission() -> LocationAvailability.PERMISSION_REQUIRED
        !isLocationServiceEnabled() -> LocationAvailability.SERVICE_DISABLED
        else -> LocationAvailability.AVAILABLE
    }

    // Example: with a 10_000 ms limit, an 8 s old fix at 12 m accuracy beats a 2 s old fix at 40
    // m. A 60 m fix is never returned from the cache, whatever its age.
    override suspend fun currentLocation(maximumAgeMilliseconds: Long): DeviceLocationFix {
        // Zero is allowed and admits only cached fixes aged exactly 0 ms, which usually forces the
        // live request.
        require(maximumAgeMilliseconds >= 0) { "maximum age must not be negative" }
        when (availability()) {
            LocationAvailability.PERMISSION_REQUIRED ->
                throw DeviceLocationException("precise_location_permission_required")
            LocationAvailability.SERVICE_DISABLED ->
                throw DeviceLocationException("location_service_disabled")
            LocationAvailability.TEMPORARILY_UNAVAILABLE ->
                throw DeviceLocationException("location_unavailable")
            LocationAvailability.AVAILABLE -> Unit
        }

        // Most accurate cached fix wins; on equal accuracy the newest one.
        enabledProviders()
            .mapNotNull { provider ->
                runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
            }
            .filter { location ->
                isUsable(location) && ageMilliseconds(location) in 0..maximumAgeMilliseconds
            }
            .filter { it.accuracy <= MAXIMUM_PRECISE_ACCURACY_METERS }
            .minWithOrNull(
                compareBy<Location> { it.accuracy }
                    .thenByDescending { it.elapsedRealtimeNanos },
            )
            ?.let {
                // Consent is checked again after selection. A withdrawal here throws
                // IllegalStateException, not DeviceLocationException.
                check(processingAllowed()) { "privacy_consent_withdrawn" }
                return it.toFix()
            }

        // Providers are read again because the cached path may have found nothing usable.
        val providers = enabledProviders()
        if (providers.isEmpty()) throw DeviceLocationException("location_service_disabled")
        return try {
            // With the 12_000 ms default, a request with no qualifying fix within 12 s is
            // cancelled, which removes its listener, and the call fails with
            // precise_location_unavailable.
            withTimeout(requestTimeoutMilliseconds) {
                requestPreciseLocation(providers).toFix()
            }.also { check(processingAllowed()) { "privacy_consent_withdrawn" } }
        } catch (_: TimeoutCancellationException) {
            throw DeviceLocationException("precise_location_unavailable")
        } catch (_: SecurityException) {
            // A SecurityException thrown by requestLocationUpdates reaches here through
            // resumeWithException. It maps to a different code from the one availability produces.
            throw DeviceLocationException("location_permission_required")
        }
    }

    // With recording samples excluded, only fixes at most 5 s old with valid coordinates and
    // accuracy are emitted.
    override fun locationUpdates(): Flow<DeviceLocationFix> =
        locationUpdates(includeRecordingSamples = false).map { it.fix }

    override fun dashboardLocationUpdates(): Flow<DashboardLocationUpdate> =
        locationUpdates(includeRecordingSamples = true)

    // The availability check runs each time the flow is collected; throwing inside register fails
    // the flow before any listener exists.
    private fun locationUpdates(includeRecordingSamples: Boolean): Flow<DashboardLocationUpdate> =
        continuousLocationFixes { publish, fail ->
            when (availability()) {
                LocationAvailability.PERMISSION_REQUIRED ->
                    throw DeviceLocationException("precise_location_permission_required")
                LocationAvailability.SERVICE_DISABLED ->
                    throw DeviceLocationException("location_service_disabled")
                LocationAvailability.TEMPORARILY_UNAVAILABLE ->
                    throw DeviceLocationException("location_unavailable")
                LocationAvailability.AVAILABLE -> Unit
            }
            // Uses every GPS or network provider the system knows, enabled or not, while the
            // cached fix below uses only enabled ones.
            val providers = locationManager.allProviders.filter { provider ->
                provider == LocationManager.GPS_PROVIDER ||
                    provider == LocationManager.NETWORK_PROVIDER
            }
            if (providers.isEmpty()) throw DeviceLocationException("location_service_disabled")
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // While consent is withdrawn, fixes are dropped silently and the flow stays
                    // open.
                    if (!processingAllowed()) return
                    // A null result, from a negative age or from a stale non-GPS fix, is skipped.
                    dashboardLocationUpdateForCallback(
                        location.toFix(),
                        ageMilliseconds(location),
                        includeRecordingSamples,
                    )?.let(publish)
                }

                override fun onProviderDisabled(provider: String) {
                    // The flow fails only once neither GPS nor network remains enabled.
                    if (enabledProviders().isEmpty()) {
                        fail(DeviceLocationException("location_service_disabled"))
                    }
                }

                override fun onProviderEnabled(provider: String) = Unit
                @Suppress("DEPRECATION")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            }

            // getLastKnownLocation is not wrapped here, so a SecurityException lands in the catch
            // below and fails the flow.
            try {
                // Publish a recent cached fix right away, before live updates arrive.
                enabledProviders()
                    .mapNotNull { locationManager.getLastKnownLocation(it) }
                    .filter { location ->
                        isUsable(location) && ageMilliseconds(location) in 0..5_000
                    }
                    .minWithOrNull(
                        compareBy<Location> { it.accuracy }
                            .thenByDescending { it.elapsedRealtimeNanos },
                    )
                    ?.let { if (processingAllowed()) publish(DashboardLocationUpdate(it.toFix())) }

                // Requests a fix every 1 s with no minimum distance, delivered on the main looper.
                providers.forEach { provider ->
                    locationManager.requestLocationUpdates(
                        provider,
                        1_000L,
                        0f,
                        listener,
                        Looper.getMainLooper(),
                    )
                }
            } catch (error: Exception) {
                // Closing the flow does not skip the return below, so awaitClose still removes the
                // listener.
                fail(error)
            }
            AutoCloseable { locationManager.removeUpdates(listener) }
        }

    // conflate keeps only the newest status when the collector is slower than the callbacks.
    override fun gnssStatusUpdates(): Flow<DeviceGnssStatus> = callbackFlow {
        if (!processingAllowed()) {
            // Without consent, the flow ends at once with an error and no callback is registered.
            close(DeviceLocationException("privacy_consent_required"))
            return@callbackFlow
        }
        val callback = object : GnssStatus.Callback() {
            override fun onStarted() {
                // Start and stop events carry only a timestamp, with no satellite count.
                if (processingAllowed()) trySend(DeviceGnssStatus(SystemClock.elapsedRealtime()))
            }

            override fun onStopped() {
                if (processingAllowed()) trySend(DeviceGnssStatus(SystemClock.elapsedRealtime()))
            }

            override fun onSatelliteStatusChanged(status: GnssStatus) {
                if (!processingAllowed()) return
                val observedAt = SystemClock.elapsedRealtime()
                // Counts the indices flagged usedInFix; 12 visible satellites with 7 used gives 7.
                val usedSatellites = (0 until status.satelliteCount).count(status::usedInFix)
                trySend(DeviceGnssStatus(observedAt, usedSatellites))
            }
        }
        // A thrown exception counts as not registered.
        val registered = runCatching {
            locationManager.registerGnssStatusCallback(callback, Handler(Looper.getMainLooper()))
        }.getOrDefault(false)
        // Closing without a cause completes the flow normally instead of failing it.
        if (!registered) close()
        // Only a callback that was actually registered is unregistered.
        awaitClose { if (registered) locationManager.unregisterGnssStatusCallback(callback) }
    }.conflate()

    // Resumes with the first fix that is usable, at most 5 s old and within 50 m. Updates are
    // requested at the fastest rate with no distance filter, on every given provider.
    @Suppress("DEPRECATION")
    @android.annotation.SuppressLint("MissingPermission")
    private suspend fun requestPreciseLocation(providers: List<String>): Location =
        suspendCancellableCoroutine { continuation ->
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Staler or coarser fixes are ignored and the listener keeps waiting, so the
                    // outer timeout decides the outcome.
                    if (!continuation.isActive || !isUsable(location)) return
                    if (ageMilliseconds(location) !in 0..5_000) return
                    if (location.accuracy > MAXIMUM_PRECISE_ACCURACY_METERS) return
                    // Removed before resuming, so only one fix is ever delivered.
                    locationManager.removeUpdates(this)
                    continuation.resume(location)
                }

                override fun onProviderDisabled(provider: String) {
                    // Like the continuous flow, this fails only when both providers are disabled.
                    if (continuation.isActive && enabledProviders().isEmpty()) {
                        locationManager.removeUpdates(this)
                        continuation.resumeWithException(
                            DeviceLocationException("location_service_disabled"),
                        )
                    }
                }

                override fun onProviderEnabled(provider: String) = Unit
                @Suppress("DEPRECATION")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            }
            // Covers the timeout in currentLocation, which cancels this coroutine.
            continuation.invokeOnCancellation { locationManager.removeUpdates(listener) }
            try {
                providers.forEach { provider ->
                    if (continuation.isActive) {
                        // Providers after a fix has already arrived are skipped, because the
                        // listener was removed on resume.
                        locationManager.requestLocationUpdates(
                            provider,
                            0L,
                            0f,
                            listener,
                            Looper.getMainLooper(),
                        )
                    }
                }
            } catch (error: Exception) {
                // Removing updates also drops requests that succeeded on earlier providers.
                locationManager.removeUpdates(listener)
                if (continuation.isActive) continuation.resumeWithException(error)
            }
        }

    private fun hasPreciseLocationPermission(): Boolean =
        applicationContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // Before API 28 the service counts as on if either GPS or network is enabled.
    private fun isLocationServiceEnabled(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }

    // GPS is listed first, and a provider whose query throws counts as disabled.
    private fun enabledProviders(): List<String> =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { provider ->
                runCatching { locationManager.isProviderEnabled(provider) }.getOrDefault(false)
            }

    // Needs a valid WGS84 coordinate plus a reported, finite, non-negative accuracy.
    private fun isUsable(location: Location): Boolean =
        MapCoordinate(
            latitude = location.latitude,
            longitude = location.longitude,
            system = CoordinateSystem.WGS84,
        ).isValid &&
            location.hasAccuracy() &&
            location.accuracy.isFinite() &&
            location.accuracy >= 0

    // The monotonic clock is preferred: if now is 10_000_000_000 ns and the fix is at
    // 7_000_000_000 ns, the age is 3000 ms. The wall-clock fallback can go negative when the fix
    // time is ahead, and the callers' 0.. ranges reject such fixes.
    private fun ageMilliseconds(location: Location): Long =
        if (location.elapsedRealtimeNanos > 0L) {
            (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L
        } else {
            clock.millis() - location.time
        }

    // Optional fields become null when missing or out of range, while missing accuracy becomes
    // NaN, which dashboardLocationUpdateForCallback treats as not finite.
    private fun Location.toFix(): DeviceLocationFix =
        DeviceLocationFix(
            coordinate = MapCoordinate(
                latitude = latitude,
                longitude = longitude,
                system = CoordinateSystem.WGS84,
            ),
            altitudeMeters = altitude.takeIf { hasAltitude() && it.isFinite() },
            horizontalAccuracyMeters = if (hasAccuracy()) accuracy.toDouble() else Double.NaN,
            capturedAt = Instant.ofEpochMilli(time),
            provider = provider.orEmpty(),
            speedMetersPerSecond = speed.toDouble().takeIf { hasSpeed() && it.isFinite() && it >= 0.0 },
            speedAccuracyMetersPerSecond =
                speedAccuracyMetersPerSecond.toDouble()
                    .takeIf { hasSpeedAccuracy() && it.isFinite() && it >= 0.0 },
            headingDegrees = bearing.toDouble()
                .takeIf { hasBearing() && it.isFinite() && it in 0.0..360.0 },
            elapsedRealtimeMilliseconds = elapsedRealtimeNanos.takeIf { it > 0L }?.div(1_000_000L),
        )

    private companion object {
        // Fixes coarser than 50 m are never returned as precise by currentLocation.
        const val MAXIMUM_PRECISE_ACCURACY_METERS = 50f
    }
}

/**
 * Turns a callback fix into a dashboard update, or null when it should be dropped. Example: a
 * valid fix at 3000 ms gives a plain update. An 8000 ms GPS fix gives an update flagged true only
 * when includeRecordingSamples is set. An 8000 ms network fix gives null.
 */
fun dashboardLocationUpdateForCallback(
    fix: DeviceLocationFix,
    ageMilliseconds: Long,
    includeRecordingSamples: Boolean
): DashboardLocationUpdate? {
    // Negative ages, such as a fix timestamped ahead of the clock, are dropped even for GPS.
    if (ageMilliseconds < 0) return null
    if (
        ageMilliseconds <= 5_000L &&
        fix.coordinate.isValid &&
        fix.horizontalAccuracyMeters.isFinite() &&
        fix.horizontalAccuracyMeters >= 0
    ) {
        return DashboardLocationUpdate(fix)
    }
    // Compares against the literal provider name, which equals LocationManager.GPS_PROVIDER.
    if (includeRecordingSamples && fix.provider == "gps") {
        return DashboardLocationUpdate(fix, true)
    }
    return null
}

/**
 * Generic bridge from a callback registration to a cold Flow. register receives a send function
 * and an error function, and returns the handle that awaitClose closes when collection ends or the
 * flow fails.
 */
fun <T> continuousLocationFixes(
    register: (
        onFix: (T) -> Unit,
        onError: (Throwable) -> Unit
    ) -> AutoCloseable
): Flow<T> = callbackFlow {
    val registration = register(
        { fix ->
            val delivery = trySend(fix)
            // A send fails either because the channel is already closed, which is ignored, or
            // because the callbackFlow buffer is full. A full buffer ends the flow with
            // location_updates_overflow instead of dropping fixes silently.
            if (delivery.isFailure && !delivery.isClosed) {
                close(DeviceLocationException("location_updates_overflow"))
            }
        },
        { error -> close(error) }
    )
    awaitClose { registration.close() }
}
