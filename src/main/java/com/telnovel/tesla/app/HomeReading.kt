/*
 * Pairs a value with when it was updated, which may be unknown.
 */
package com.telnovel.tesla.app

import java.time.Instant

internal data class HomeReading<T>(
    val value: T,
    val updatedAt: Instant?,
)
