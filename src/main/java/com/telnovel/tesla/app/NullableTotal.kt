/*
 * Holds a total that may be null, together with a completeness flag.
 */
package com.telnovel.tesla.app

internal data class NullableTotal(
    val value: Double?,
    val complete: Boolean,
)
