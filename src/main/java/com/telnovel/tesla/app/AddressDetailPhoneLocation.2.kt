package com.telnovel.tesla.app

import com.telnovel.tesla.data.DeviceLocationException
import com.telnovel.tesla.data.DeviceLocationRepository
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.LocationAvailability
import java.time.Instant
import kotlin.math.absoluteValue

const val AddressDetailRouteOriginMaximumAgeMilliseconds: Long = 15_000L

// A fix is usable when it has a valid WGS84 coordinate and a finite, non-negative accuracy.
private fun DeviceLocationFix.isUsableAddressDetailPhoneFix(): Boolean {
    return coordinate.isValid &&
        coordinate.system == CoordinateSystem.WGS84 &&
        horizontalAccuracyMeters.absoluteValue <= Double.MAX_VALUE &&
        horizontalAccuracyMeters >= 0.0
}

fun isFreshAddressMapPhoneFix(
    fix: DeviceLocationFix,
    now: Instant,
    elapsedRealtimeMilliseconds: Long,
): Boolean {
    if (!fix.isUsableAddressDetailPhoneFix()) return false
    val fixElapsedMilliseconds = fix.elapsedRealtimeMilliseconds
    // The elapsed-realtime clock is used whenever the fix has one; wall-clock time is only the
    // fallback.
    if (fixElapsedMilliseconds != null) {
        // Inclusive 15 s window that also rejects future stamps, e.g. at 100_000 ms it accepts
        // 85_000..100_000.
        return fixElapsedMilliseconds in
            (elapsedRealtimeMilliseconds - AddressDetailRouteOriginMaximumAgeMilliseconds..
                elapsedRealtimeMilliseconds)
    }
    // Same inclusive 15 s window on wall-clock time, with a capture time after now rejected.
    return !fix.capturedAt.isAfter(now) &&
        !fix.capturedAt.isBefore(now.minusMillis(AddressDetailRouteOriginMaximumAgeMilliseconds))
}

fun nextAddressMapPhoneFix(
    previous: DeviceLocationFix?,
    incoming: DeviceLocationFix,
): DeviceLocationFix? {
    if (!incoming.isUsableAddressDetailPhoneFix()) return null
    if (previous != null) {
        val previousElapsed = previous.elapsedRealtimeMilliseconds
        val incomingElapsed = incoming.elapsedRealtimeMilliseconds
        // Elapsed times are compared only when both fixes have one; otherwise capture times
        // decide.
        val incomingIsOlder = if (previousElapsed != null && incomingElapsed != null) {
            // An equal timestamp counts as older, so a duplicate fix is dropped.
            incomingElapsed <= previousElapsed
        } else {
            !incoming.capturedAt.isAfter(previous.capturedAt)
        }
        // Null means the caller keeps the previous fix.
        if (incomingIsOlder) return null
    }
    return incoming
}

fun addressDetailUsesBaiduMap(place: AddressPlace?, mapKey: String): Boolean {
    if (mapKey.isBlank() || place == null || place.coordinate?.isValid != true) return false
    return !usesOpenFreeMap(confirmedAddressMapCountry(place))
}

/**
 * Only these two codes mean waiting; permission and disabled-service errors do not.
 */
fun Throwable.isWaitingForAddressDetailLocation(): Boolean {
    val exception = this as? DeviceLocationException ?: return false
    return exception.reasonCode == "precise_location_unavailable" ||
        exception.reasonCode == "location_unavailable"
}

fun DeviceLocationRepository.requireAddressRouteLocation() {
    when (availability()) {
        LocationAvailability.AVAILABLE -> Unit
        LocationAvailability.PERMISSION_REQUIRED ->
            throw DeviceLocationException("location_permission_required")
        LocationAvailability.SERVICE_DISABLED ->
            throw DeviceLocationException("location_service_disabled")
        LocationAvailability.TEMPORARILY_UNAVAILABLE ->
            throw DeviceLocationException("location_unavailable")
    }
}
