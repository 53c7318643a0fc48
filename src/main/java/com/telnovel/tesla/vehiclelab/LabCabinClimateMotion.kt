/*
 * Drives a fading opacity and a looping time value for a cabin climate effect. `setTarget` turns
 * the enabled flag into a target of 1 or 0 and then either snaps to it or starts a 0.3 s fade from
 * the current opacity. `advance`, called once per frame, steps the fade and the looping time.
 */
package com.telnovel.tesla.vehiclelab

class LabCabinClimateMotion {
    private var target = 0f
    private var initial = 0f
    private var elapsed = FadeSeconds

    var opacity = 0f
        private set
    var time = 0f
        private set
    var heating = false
        private set

    /**
     * Stays true while a fade-out is still above the threshold, so callers keep drawing until it
     * is effectively invisible.
     */
    val active: Boolean get() = target > 0f || opacity > VisibilityThreshold

    fun setTarget(state: LabCabinClimate?, animated: Boolean) {
        val nextHeating = state?.heating == true
        val nextTarget = if (state?.enabled == true) 1f else 0f
        heating = nextHeating
        // An animated call with an unchanged target returns here so a running fade is not
        // restarted; `heating` has already been updated.
        if (nextTarget == target && animated) return
        // The loop restarts at 0 only when the effect comes back from invisible.
        if (nextTarget > 0f && opacity <= VisibilityThreshold) time = 0f
        target = nextTarget
        initial = opacity
        elapsed = if (animated) 0f else FadeSeconds
        if (!animated) opacity = nextTarget
    }

    fun advance(seconds: Float) {
        // The clamp to 0..0.05 stops a long or negative frame from jumping the fade or the loop.
        val step = seconds.coerceIn(0f, 0.05f)
        // Time runs at half speed and wraps at 10.
        if (active) time = (time + step * 0.5f) % 10f
        if (elapsed >= FadeSeconds) return
        elapsed = (elapsed + step).coerceAtMost(FadeSeconds)
        val p = elapsed / FadeSeconds
        // Smoothstep easing: p=0.25 gives 0.15625 and p=0.5 gives 0.5.
        val eased = p * p * (3f - 2f * p)
        opacity = initial + (target - initial) * eased
    }

    companion object {
        private const val FadeSeconds = 0.3f
        const val VisibilityThreshold = 0.001f
    }
}
