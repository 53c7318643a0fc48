/*
 * Holds a segment's start and end values with regeneration and availability flags.
 */
package com.telnovel.tesla.app

data class DualDialGaugeProgress(val start: Double, val end: Double, val regeneration: Boolean, val available: Boolean)
