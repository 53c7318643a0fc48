/*
 * Value type for render progress whose defaults mean loading, not ready, no frames presented, no
 * message and no retry.
 */
package com.telnovel.tesla.app

data class OtherVehicleRenderStatus(
    val ready: Boolean = false,
    val supportsPlate: Boolean = false,
    val loading: Boolean = true,
    val message: String? = null,
    val presentedFrames: Int = 0,
    val canRetry: Boolean = false,
    val startupSnapshotVisible: Boolean = false,
)
