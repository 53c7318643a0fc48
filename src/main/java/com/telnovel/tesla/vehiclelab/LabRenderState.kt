/*
 * Immutable snapshot of load status, controls, availability flags and frame counters; the defaults
 * describe a model that is not ready yet.
 */
package com.telnovel.tesla.vehiclelab

data class LabRenderState(
    val ready: Boolean = false,
    val modelIdentifier: String = "",
    val message: String = "准备模型…",
    val controls: List<LabControl> = emptyList(),
    val unavailable: Set<String> = emptySet(),
    val lightsAvailable: Boolean = false,
    val chargingAvailable: Boolean = false,
    val directGLB: Boolean = false,
    val loadMillis: Long = 0L,
    val fps: Int = 0,
    val submittedFrames: Int = 0,
    val presentedFrames: Int = 0
)
