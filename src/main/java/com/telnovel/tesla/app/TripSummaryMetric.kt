/*
 * Holds a metric's display value with an optional unit, empty by default.
 */
package com.telnovel.tesla.app

data class TripSummaryMetric(
  val value: String,
  val unit: String = ""
)
