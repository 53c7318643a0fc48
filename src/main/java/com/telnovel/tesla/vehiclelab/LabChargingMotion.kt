/*
 * Drives the charging cable animation. setTarget records the requested state and power and picks a
 * phase, and advance, called once per frame, moves insertion progress and smooths the shown power
 * toward its target. Connecting runs DISCONNECTED, OPENING (a 0.34 s wait), INSERTING (0.56 s for
 * full travel) and CONNECTED, and disconnecting runs REMOVING (0.48 s) back to DISCONNECTED. The
 * derived properties turn state, phase and smoothed power into rendering values.
 */
package com.telnovel.tesla.vehiclelab

import kotlin.math.exp

class LabChargingMotion {
    enum class Phase { DISCONNECTED, OPENING, INSERTING, CONNECTED, REMOVING }

    var state = LabChargingState.UNKNOWN
        private set
    var phase = Phase.DISCONNECTED
        private set
    var progress = 0f
        private set
    var powerKilowatts: Float? = null
        private set
    private var elapsed = 0f
    private var smoothedPower = 75f

    val visible: Boolean get() = progress > 0.001f || phase == Phase.INSERTING || phase == Phase.REMOVING
    val forcePortOpen: Boolean get() = phase != Phase.DISCONNECTED
    /**
     * The cycle shortens with power: the default 75 kW gives 1.6 − 0.3 × 1.05 = 1.285, and 250 kW
     * or more gives 0.55.
     */
    val period: Float get() = (1.6f - (smoothedPower / 250f).coerceIn(0f, 1f) * 1.05f)
    val flowMode: Int get() = when (state) {
        LabChargingState.STARTING -> 2
        LabChargingState.CHARGING -> 1
        LabChargingState.COMPLETE, LabChargingState.STOPPED, LabChargingState.NO_POWER -> 3
        else -> 0
    }
    val color: FloatArray get() = when (state) {
        LabChargingState.STARTING, LabChargingState.STOPPED -> floatArrayOf(0.22f, 0.58f, 1f)
        LabChargingState.CHARGING -> floatArrayOf(0.16f, 0.90f, 0.35f)
        LabChargingState.COMPLETE -> floatArrayOf(0.18f, 0.92f, 0.42f)
        LabChargingState.NO_POWER -> floatArrayOf(1f, 0f, 0f)
        else -> floatArrayOf(0f, 0f, 0f)
    }

    fun setTarget(next: LabChargingState, power: Float?, animated: Boolean = true) {
        // NaN, infinite and negative power become null, and anything above 250 kW is clamped to
        // 250.
        val limitedPower = power?.takeIf { it.isFinite() && it >= 0f }?.coerceAtMost(250f)
        // Power counts as changed when it appears, disappears or moves by at least 0.01 kW, so
        // going from 100 to 100.005 with the same state makes the call a no-op.
        val powerChanged = limitedPower != powerKilowatts &&
            (limitedPower != null && powerKilowatts != null && kotlin.math.abs(limitedPower - powerKilowatts!!) >= 0.01f ||
                limitedPower == null || powerKilowatts == null)
        if (next == state && !powerChanged) return
        state = next
        powerKilowatts = limitedPower
        if (!animated) {
            progress = if (next.connected) 1f else 0f
            phase = if (next.connected) Phase.CONNECTED else Phase.DISCONNECTED
            elapsed = 0f
            smoothedPower = limitedPower ?: 75f
            return
        }
        if (!next.connected) {
            if (progress > 0.001f) {
                phase = Phase.REMOVING
                elapsed = 0f
            } else {
                progress = 0f
                phase = Phase.DISCONNECTED
                elapsed = 0f
            }
            return
        }
        if (progress >= 0.999f) {
            progress = 1f
            phase = Phase.CONNECTED
            return
        }
        // A repeated connect while the port is still opening keeps the running timer instead of
        // restarting the 0.34 s wait.
        if (phase == Phase.OPENING && progress <= 0.001f) return
        if (progress <= 0.001f) {
            progress = 0f
            phase = Phase.OPENING
            elapsed = 0f
        } else {
            phase = Phase.INSERTING
            elapsed = 0f
        }
    }

    fun advance(seconds: Float) {
        // Each step is capped at 0.05 s, so one long frame gap moves the cable at most 0.05 / 0.56
        // ≈ 9%.
        val delta = seconds.takeIf { it.isFinite() }?.coerceIn(0f, 0.05f) ?: 0f
        // A 0.05 s step closes about 1 − e^−0.2 ≈ 18% of the gap to the target power, and unknown
        // power falls back to 75 kW.
        smoothedPower += ((powerKilowatts ?: 75f) - smoothedPower) * (1f - exp(-delta * 4f))
        when (phase) {
            Phase.OPENING -> {
                elapsed += delta
                if (elapsed >= 0.34f) {
                    phase = Phase.INSERTING
                    elapsed = 0f
                }
            }
            Phase.INSERTING -> {
                progress = (progress + delta / 0.56f).coerceAtMost(1f)
                if (progress >= 0.999f) {
                    progress = 1f
                    phase = Phase.CONNECTED
                }
            }
            Phase.REMOVING -> {
                progress = (progress - delta / 0.48f).coerceAtLeast(0f)
                if (progress <= 0.001f) {
                    progress = 0f
                    phase = Phase.DISCONNECTED
                }
            }
            else -> Unit
        }
    }

    fun reset() {
        state = LabChargingState.UNKNOWN
        phase = Phase.DISCONNECTED
        progress = 0f
        powerKilowatts = null
        elapsed = 0f
        smoothedPower = 75f
    }
}
