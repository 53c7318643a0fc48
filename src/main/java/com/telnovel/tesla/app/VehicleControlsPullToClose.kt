package com.telnovel.tesla.app

internal class VehicleControlsPullToClose(
    private val thresholdPx: Float
) {
    private var active = false
    private var distance = 0f
    /**
     * Stays set until begin, so each gesture closes at most once.
     */
    private var closed = false

    fun begin() {
        active = true
        distance = 0f
        closed = false
    }

    fun end() {
        active = false
        distance = 0f
    }

    fun retract(distancePx: Float) {
        distance = (distance - distancePx).coerceAtLeast(0f)
    }

    fun pull(atTop: Boolean, unconsumedY: Float): Boolean {
        if (!active || closed) return false
        if (!atTop) distance = 0f
        if (!atTop || unconsumedY <= 0f) return false
        distance += unconsumedY
        // Must exceed the threshold: with thresholdPx 100, pulls of 60 then 50 reach 110 and
        // close.
        if (distance <= thresholdPx) return false
        closed = true
        return true
    }
}
