/*
 * Recording state as a required string, with a reason and update time that may be null.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class TripRecordingStatus(
    val state: String,
    val reason: String?,
    val updatedAt: Instant?,
)
