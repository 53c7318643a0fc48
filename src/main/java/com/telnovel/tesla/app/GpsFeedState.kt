/*
 * Pairs a speed-feed availability with an optional sample and message, both null unless given.
 */
package com.telnovel.tesla.app

internal data class GpsFeedState(
    val availability: SpeedFeedAvailability,
    val sample: RealSpeedSample? = null,
    val message: String? = null
)
