/*
 * Prepares coordinates and network requests for OpenFreeMap. Country codes are checked against ISO
 * codes, points are converted to WGS84 for display, and tile requests are limited to the
 * OpenFreeMap host and stripped to a few headers.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate
import java.util.Locale
import okhttp3.Headers
import okhttp3.Request

const val OpenFreeMapStyle = "https://tiles.openfreemap.org/styles/dark"

/**
 * XK is accepted alongside the codes Locale reports.
 */
private val AddressMapCountryCodes = Locale.getISOCountries().toSet() + "XK"

/**
 * Trims and uppercases, so " de " yields "DE"; null, blank or unknown codes give null.
 */
fun addressMapCountry(code: String?): String? =
    code?.trim()?.uppercase(Locale.ROOT)?.takeIf(AddressMapCountryCodes::contains)

fun AddressPlace.confirmedAddressMapCountry(): String? =
    addressMapCountry(coordinate.countryCode) ?: addressMapCountry(navigationCoordinate?.countryCode)

/**
 * True only when baiduCountryCoordinateSystem assigns WGS84 to the normalized code; an unknown
 * code gives false.
 */
fun usesOpenFreeMap(country: String?): Boolean =
    addressMapCountry(country)?.let(::baiduCountryCoordinateSystem) == CoordinateSystem.WGS84

fun MapCoordinate.openFreeMapPoint(country: String?): MapCoordinate? {
    if (!isValid) return null
    // The point's own country code wins over the caller's hint.
    val confirmed = addressMapCountry(countryCode) ?: addressMapCountry(country)
    val normalized = copy(countryCode = confirmed)
    return when {
        // In WGS84 countries a GCJ02 label is dropped without changing the numbers, and BD09 is
        // converted only as far as GCJ02 before relabeling.
        system == CoordinateSystem.GCJ02 && usesOpenFreeMap(confirmed) ->
            normalized.copy(system = CoordinateSystem.WGS84)
        system == CoordinateSystem.BD09 && usesOpenFreeMap(confirmed) ->
            CoordinateTransforms.convert(normalized, CoordinateSystem.GCJ02).copy(system = CoordinateSystem.WGS84)
        else ->
            CoordinateTransforms.convert(normalized, CoordinateSystem.WGS84)
    }
}

fun openFreeMapRequest(request: Request, userAgent: String): Request? {
    val url = request.url
    if (
        !url.isHttps ||
        url.host != "tiles.openfreemap.org" ||
        url.port != 443 ||
        url.username.isNotEmpty() ||
        url.password.isNotEmpty() ||
        url.query != null ||
        request.method != "GET"
    ) return null
    // The rebuilt request carries only the User-Agent plus conditional and range headers; every
    // other incoming header is dropped.
    val headers = Headers.Builder().add("User-Agent", userAgent)
    listOf("If-None-Match", "If-Modified-Since", "Range").forEach { name ->
        request.header(name)?.let { headers.add(name, it) }
    }
    return request.newBuilder().headers(headers.build()).build()
}
