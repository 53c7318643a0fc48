/*
 * Speed, burst and warning doubles without defaults; unlike RavineMotion it has no travel field.
 */
package com.telnovel.tesla.app

internal data class RavineMotionTarget(
    val speed: Double,
    val burst: Double,
    val warning: Double,
)
