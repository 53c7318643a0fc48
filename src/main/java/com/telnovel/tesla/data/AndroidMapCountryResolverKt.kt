/*
 * Accepts every ISO country code from Locale plus XK, and reads a coordinate's code only when the
 * coordinate is valid, WGS84 and the code is listed.
 */
@file:JvmName("AndroidMapCountryResolverKt")

package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import java.util.Locale

@JvmField
internal val RouteCountryCodes = Locale.getISOCountries().toSet() + "XK"

fun MapCoordinate.wgs84RouteCountry(): String? =
    countryCode?.takeIf { value ->
        isValid && system == CoordinateSystem.WGS84 && value in RouteCountryCodes
    }
