/*
 * Holds the latest fresh phone fix for an address search page and serves it as a map coordinate
 * only while its lease is active and the page is still owned. Fixes merge through
 * nextAddressMapPhoneFix, and a new lease resets the stored fix and the first-fix flag.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.MapCoordinate
import java.time.Instant

internal class AddressSearchPhoneBias(
    private val ownsPage: (AddressSearchPage) -> Boolean,
    private val now: () -> Instant,
    private val elapsedRealtimeMilliseconds: () -> Long,
) {
    private var latest: DeviceLocationFix? = null
    private var lease: AddressSearchPhoneLease? = null
    private var receivedFirstFix = false

    // Returns true only for the first fix accepted under the current lease.
    fun update(lease: AddressSearchPhoneLease, fix: DeviceLocationFix?): Boolean {
        if (fix == null) {
            // A null fix clears the stored fix only when it comes from the held lease, and drops
            // that lease once it is retired.
            if (this.lease === lease) {
                latest = null
                if (!lease.active) this.lease = null
            }
            return false
        }
        if (!lease.active || !ownsPage(lease.page) ||
            !isFreshAddressMapPhoneFix(fix, now(), elapsedRealtimeMilliseconds())
        ) {
            return false
        }
        if (this.lease !== lease) {
            this.lease = lease
            latest = null
            receivedFirstFix = false
        }
        // A null merge result keeps the previous fix.
        val resolved = nextAddressMapPhoneFix(latest, fix) ?: return false
        latest = resolved
        return !receivedFirstFix.also { receivedFirstFix = true }
    }

    fun coordinate(): MapCoordinate? = coordinateFor(editor = false)

    fun editorCoordinate(): MapCoordinate? = coordinateFor(editor = true)

    private fun coordinateFor(editor: Boolean): MapCoordinate? {
        clearIfUnavailable()
        // The editor and plain getters are exclusive: each returns null unless the route kind of
        // the held page matches.
        if ((lease?.page?.route is AppRoute.AddressSavedPlaceEditor) != editor) return null
        return latest
            ?.takeIf { isFreshAddressMapPhoneFix(it, now(), elapsedRealtimeMilliseconds()) }
            ?.coordinate
    }

    fun clearIfUnavailable() {
        // This clears only the fix, and the stale lease stays held.
        if (lease?.active == true && ownsPage(lease!!.page)) return
        clearLatestFix()
    }

    fun clearLatestFix() {
        latest = null
    }
}
