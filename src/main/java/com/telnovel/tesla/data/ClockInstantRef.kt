/*
 * Exposes a Clock's current instant as a plain function value.
 */
package com.telnovel.tesla.data

import java.time.Clock
import java.time.Instant

/** Function reference to Clock.instant. */
private class ClockInstantRef(private val clock: Clock) : () -> Instant {
    override fun invoke(): Instant = clock.instant()
}
