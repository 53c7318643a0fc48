package com.telnovel.tesla.app

/** 活跃爆闪的可绘制状态。 */
internal data class MileageSpark(
    val source: Int,
    val delay: Float,
    val angle: Double,
    val velocity: Float,
    val lifetime: Float,
    val color: Int,
    val radius: Float
)
