/*
 * Wraps the map-processing permission check as a predicate the country resolver uses for the
 * converted coordinate.
 */
package com.telnovel.tesla.app

import androidx.lifecycle.LifecycleOwner

internal class ConvertedCountryLookup(
    private val nativeView: BaiduMapSurfaceView,
    private val lifecycleOwner: LifecycleOwner,
    private val consent: AndroidLegalConsentStore?,
) : () -> Boolean {
    override fun invoke(): Boolean = mapProcessingAllowed(nativeView, lifecycleOwner, consent)
}
