/*
 * Pairs elapsed seconds with speed in km/h for one chart point.
 */
package com.telnovel.tesla.app

internal data class AccelerationChartPoint(val seconds: Double, val speedKilometersPerHour: Double)
