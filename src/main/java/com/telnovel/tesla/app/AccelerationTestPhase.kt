/*
 * Names the four stages an acceleration test can be in.
 */
package com.telnovel.tesla.app

internal enum class AccelerationTestPhase {
    IDLE,
    READY,
    RUNNING,
    FINISHED,
}
