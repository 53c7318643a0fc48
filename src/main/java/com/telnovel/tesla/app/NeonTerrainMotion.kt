/*
 * Holds four motion values, each a Double that defaults to zero.
 */
package com.telnovel.tesla.app

data class NeonTerrainMotion(
    val smoothSpeed: Double = 0.0,
    val smoothBurst: Double = 0.0,
    val smoothWarning: Double = 0.0,
    val travel: Double = 0.0
)
