/*
 * Picks the vehicle and phone points shown on a Baidu finder map. rememberBaiduFinderCoordinates
 * resolves raw coordinates through finderPoint in two LaunchedEffects and keeps the results in
 * remembered state that resets when its keys change. The vehicle is resolved once per input
 * change, while the phone is resolved from a conflated snapshot flow with a 3 s pause after each
 * pass. baiduFinderCoordinates then merges raw and resolved points and falls back to raw ones
 * while resolution is pending. finderPoint keeps either the source or its WGS84 form, depending on
 * the coordinate system of the country it finds.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.telnovel.tesla.data.AndroidMapCountryResolver
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate

data class BaiduFinderCoordinates(val vehicle: MapCoordinate?, val phone: MapCoordinate?)

fun baiduFinderCoordinates(
    vehicle: MapCoordinate?,
    phone: MapCoordinate?,
    resolvedVehicle: MapCoordinate?,
    resolvedPhone: MapCoordinate?,
    vehicleReference: MapCoordinate?,
): BaiduFinderCoordinates {
    /**
     * While both raw points exist, neither resolved point is used until both are present; the two
     * raw points are returned together instead.
     */
    if (vehicle != null && phone != null && (resolvedVehicle == null || resolvedPhone == null)) {
        return BaiduFinderCoordinates(vehicle, phone)
    }
    var phonePoint = phone
    if (
        resolvedVehicle != null &&
        resolvedPhone != null &&
        vehicleReference != null &&
        resolvedPhone.system == CoordinateSystem.WGS84 &&
        resolvedPhone.countryCode == resolvedVehicle.countryCode &&
        resolvedPhone.latitude == vehicleReference.latitude &&
        resolvedPhone.longitude == vehicleReference.longitude
    ) {
        // A WGS84 phone point sitting exactly on the vehicle reference, in the same country, is
        // drawn at the resolved vehicle point, so both markers coincide.
        phonePoint = resolvedVehicle
    } else if (resolvedPhone != null) {
        // If there is no resolved phone, the raw phone point stays.
        phonePoint = resolvedPhone
    }
    /**
     * The vehicle falls back to its raw point while it is unresolved.
     */
    return BaiduFinderCoordinates(
        vehicle = resolvedVehicle ?: vehicle,
        phone = phonePoint,
    )
}

@Composable
fun rememberBaiduFinderCoordinates(
    active: Boolean,
    vehicle: MapCoordinate?,
    vehicleReference: MapCoordinate?,
    phone: MapCoordinate?,
    resolver: AndroidMapCountryResolver,
    mapAllowed: () -> Boolean,
    phoneAllowed: () -> Boolean,
): BaiduFinderCoordinates {
    // Changing active, vehicle or vehicleReference resets the state to null, so an earlier
    // resolution is never paired with new input.
    val vehicleState = remember(active, vehicle, vehicleReference) {
        mutableStateOf<MapCoordinate?>(null)
    }
    // This is keyed on whether a phone exists, not on its value, so ordinary position updates keep
    // the last resolved point until the flow below replaces it.
    val phoneState = remember(active, phone != null) {
        mutableStateOf<MapCoordinate?>(null)
    }
    // The effects run for a long time, so they read these through updated state and see the latest
    // values without restarting.
    val currentPhone by rememberUpdatedState(phone)
    val currentMapAllowed by rememberUpdatedState(mapAllowed)
    val currentPhoneAllowed by rememberUpdatedState(phoneAllowed)

    LaunchedEffect(active, vehicle, vehicleReference, resolver) {
        // When inactive or with no vehicle, the state stays null and the raw vehicle is used.
        if (!active || vehicle == null) return@LaunchedEffect
        vehicleState.value = resolver.finderPoint(
            source = vehicle,
            reference = vehicleReference,
            allowed = { currentMapAllowed() },
        )
    }
    LaunchedEffect(active, phone != null, resolver) {
        if (!active || phone == null) return@LaunchedEffect
        // Conflation drops phone positions that arrive during a resolution and its delay; only the
        // newest one is handled next.
        snapshotFlow { currentPhone }
            .conflate()
            .collect { latestPhone ->
                phoneState.value = latestPhone?.let {
                    resolver.finderPoint(
                        source = it,
                        reference = null,
                        allowed = { currentPhoneAllowed() },
                    )
                }
                // Throttle phone resolution between updates.
                delay(3000L)
            }
    }

    // Keep the resolved phone point only while it stays close to the current phone position.
    val resolvedPhone = phoneState.value
        ?.takeIf { resolved ->
            val currentPhone = phone ?: return@takeIf false
            // Both points are converted to WGS84 before they are compared, so the distance check
            // uses one frame.
            CoordinateTransforms.convert(resolved, CoordinateSystem.WGS84).finderDirectionTo(
                CoordinateTransforms.convert(currentPhone, CoordinateSystem.WGS84),
            ).first <= 35.0
        }

    return baiduFinderCoordinates(
        vehicle = vehicle,
        phone = phone,
        resolvedVehicle = vehicleState.value,
        resolvedPhone = resolvedPhone,
        vehicleReference = vehicleReference,
    )
}

private suspend fun AndroidMapCountryResolver.finderPoint(
    source: MapCoordinate,
    reference: MapCoordinate?,
    allowed: () -> Boolean,
): MapCoordinate? {
    // Returns null when access is not allowed or the source is invalid.
    if (!allowed() || !source.isValid) return null
    // A given reference serves as the WGS84 form; otherwise the source is converted.
    val wgs84 = reference ?: CoordinateTransforms.convert(source, CoordinateSystem.WGS84)
    // The country code comes from the source, then from the WGS84 point. If the legacy lookup maps
    // the point to WGS84, the WGS84 point is returned at once without a code. Otherwise countryAt
    // is queried, and null is returned if it finds nothing.
    val code = source.countryCode
        ?: wgs84.countryCode
        ?: legacyBaiduCoordinateSystem(wgs84.latitude, wgs84.longitude)
            .takeIf { it == CoordinateSystem.WGS84 }?.let {
                return wgs84
            }
        ?: countryAt(wgs84, allowed)
        ?: return null
    // In BD09 countries the source point is kept; elsewhere the WGS84 form is used. Either way it
    // is tagged with the code.
    return if (baiduCountryCoordinateSystem(code) == CoordinateSystem.BD09) {
        source.copy(countryCode = code)
    } else {
        wgs84.copy(countryCode = code)
    }
}
