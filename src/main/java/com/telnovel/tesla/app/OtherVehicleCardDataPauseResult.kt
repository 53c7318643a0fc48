package com.telnovel.tesla.app

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

import com.telnovel.tesla.data.ThemeDataSubscription

/**
 * Pause-or-dispose cleanup of the other-vehicle card data effect. Its only effect is closing the
 * data subscription lease.
 */
class OtherVehicleCardDataPauseResult(
    private val scope: LifecycleResumePauseEffectScope,
    private val lease: ThemeDataSubscription,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Runs on both pause and dispose, so the lease is closed whenever the effect stops being
        // resumed.
        lease.close()
    }
}
