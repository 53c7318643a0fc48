package com.telnovel.tesla.app

/**
 * Pairs a sum that may be null with a completeness flag.
 */
private data class NullableTotal(
    val value: Double?,
    val complete: Boolean,
)
