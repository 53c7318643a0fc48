/*
 * Gates a one-shot location result to one address-detail route and destination: takeFix passes a
 * fix through once and then sets consumed, after which every call to takeFix or
 * acceptsOneShotResult rejects.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.DeviceLocationFix
import java.time.Instant

internal class AddressDetailRouteLocationWait(
    private val route: AppRoute.AddressDetail,
    private val destination: AddressPlace,
) {
    private var consumed = false

    fun acceptsOneShotResult(
        route: AppRoute.AddressDetail,
        destination: AddressPlace?,
    ): Boolean = !consumed &&
        this.route === route &&
        this.destination == destination

    fun takeFix(
        route: AppRoute.AddressDetail,
        destination: AddressPlace,
        fix: DeviceLocationFix,
        now: Instant,
        elapsedRealtimeMilliseconds: Long,
    ): DeviceLocationFix? {
        if (!acceptsOneShotResult(route, destination)) return null
        // Negative or NaN accuracy, or anything over 50 meters, fails the range check: 50.0
        // passes, while 50.1 returns null and leaves the wait unconsumed.
        if (fix.horizontalAccuracyMeters !in 0.0..50.0) return null
        if (!isFreshAddressMapPhoneFix(fix, now, elapsedRealtimeMilliseconds)) return null
        consumed = true
        return fix
    }
}
