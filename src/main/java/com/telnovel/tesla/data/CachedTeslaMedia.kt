/*
 * Pairs a possibly null media snapshot with its capture time.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MediaSnapshot
import java.time.Instant

data class CachedTeslaMedia(val capturedAt: Instant, val track: MediaSnapshot?)
