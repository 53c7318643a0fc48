/*
 * Pairs a heading in degrees with its update instant.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class NavigationHeadingSnapshot(val degrees: Double, val updatedAt: Instant)
