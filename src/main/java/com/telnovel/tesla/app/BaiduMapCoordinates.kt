/*
 * Picks the coordinate system a point is in for the Baidu map: from its country code when one is
 * set, otherwise from a latitude/longitude box. The point and the chosen system are then passed to
 * CoordinateTransforms.convert. The long-press helper decides between a raw and a converted point.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate

fun MapCoordinate.baiduMapCoordinate(): MapCoordinate =
    CoordinateTransforms.convert(
        this,
        countryCode?.let(::baiduCountryCoordinateSystem)
            ?: legacyBaiduCoordinateSystem(latitude, longitude),
    )

internal fun baiduCountryCoordinateSystem(countryCode: String): CoordinateSystem =
    when (countryCode) {
        "CN", "HK", "MO", "TW" -> CoordinateSystem.BD09
        else -> CoordinateSystem.WGS84
    }

internal fun baiduLongPressWgs84(
    raw: MapCoordinate,
    converted: MapCoordinate,
    rawCountry: String?,
    convertedCountry: String?,
): MapCoordinate {
    // Without both country codes the two systems can't be compared, so the converted point is
    // returned as is.
    if (rawCountry == null || convertedCountry == null) return converted
    val inputSystem = baiduCountryCoordinateSystem(rawCountry)
    // If the two points fall under different systems, such as raw in CN (BD09) but converted
    // elsewhere (WGS84), the converted point is used.
    if (inputSystem != baiduCountryCoordinateSystem(convertedCountry)) return converted

    // When both agree on WGS84 the raw point is kept; when both are BD09 the converted point is
    // used. Either way it is tagged with its own country.
    return if (inputSystem == CoordinateSystem.WGS84) {
        raw.copy(countryCode = rawCountry)
    } else {
        converted.copy(countryCode = convertedCountry)
    }
}

/**
 * This fallback applies when no country code is set, and both ranges are inclusive. For example,
 * 39.9, 116.4 is inside both ranges and gives BD09, while 51.5, -0.1 fails the longitude range and
 * gives WGS84.
 */
internal fun legacyBaiduCoordinateSystem(latitude: Double, longitude: Double): CoordinateSystem =
    if (latitude in 0.8293..55.8271 && longitude in 72.004..137.8347) {
        CoordinateSystem.BD09
    } else {
        CoordinateSystem.WGS84
    }
