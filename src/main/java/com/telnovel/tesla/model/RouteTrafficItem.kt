/*
 * Pairs an end distance in meters with an integer traffic condition code.
 */
package com.telnovel.tesla.model

data class RouteTrafficItem(val endMeters: Double, val condition: Int)
