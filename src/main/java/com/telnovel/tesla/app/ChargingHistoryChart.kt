/*
 * Chart series where values, labels and tooltips are parallel lists.
 */
package com.telnovel.tesla.app

internal data class ChargingHistoryChart(
    val values: List<Double>,
    val labels: List<String>,
    val tooltips: List<String>,
)
