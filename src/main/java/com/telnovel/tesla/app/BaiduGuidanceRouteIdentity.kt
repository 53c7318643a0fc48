/*
 * Identifies a guidance route by its index and its latitude–longitude points.
 */
package com.telnovel.tesla.app

data class BaiduGuidanceRouteIdentity(val index: Int, val points: List<Pair<Double, Double>>)
