/*
 * Resolves a long-pressed point by looking up the country of the raw and the legacy-converted
 * coordinates in turn, each lookup gated by the map-processing check. baiduLongPressWgs84 then
 * chooses between them from both coordinates and countries.
 */
package com.telnovel.tesla.app

import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.data.AndroidMapCountryResolver
import com.telnovel.tesla.model.MapCoordinate

internal suspend fun resolveLongPressSelection(
    resolver: AndroidMapCountryResolver,
    raw: MapCoordinate,
    legacy: MapCoordinate,
    nativeView: BaiduMapSurfaceView,
    lifecycleOwner: LifecycleOwner,
    consent: AndroidLegalConsentStore?,
): MapCoordinate? {
    val countryFromRaw = resolver.countryAt(
        raw,
        RawCountryLookup(nativeView, lifecycleOwner, consent),
    )
    val countryFromLegacy = resolver.countryAt(
        legacy,
        ConvertedCountryLookup(nativeView, lifecycleOwner, consent),
    )
    return baiduLongPressWgs84(
        raw = raw,
        converted = legacy,
        rawCountry = countryFromRaw,
        convertedCountry = countryFromLegacy,
    )
}
