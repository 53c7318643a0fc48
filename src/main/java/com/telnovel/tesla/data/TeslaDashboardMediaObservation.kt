/*
 * Pairs an optional media snapshot with its capture time and a flag to keep empty playing media.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MediaSnapshot
import java.time.Instant

internal data class TeslaDashboardMediaObservation(
    val track: MediaSnapshot?,
    val capturedAt: Instant?,
    val retainEmptyPlayingMedia: Boolean,
)
