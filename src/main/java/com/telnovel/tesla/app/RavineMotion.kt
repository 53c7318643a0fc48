/*
 * Four double motion values, all zero by default, copied and compared by value.
 */
package com.telnovel.tesla.app

internal data class RavineMotion(
    val travel: Double = 0.0,
    val speed: Double = 0.0,
    val burst: Double = 0.0,
    val warning: Double = 0.0,
)
