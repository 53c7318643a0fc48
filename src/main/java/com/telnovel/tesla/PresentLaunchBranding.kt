package com.telnovel.tesla

import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.delay

/**
 * Waits for two frames, then keeps the launch branding visible for a fixed
 * interval before marking it as presented.
 */
internal suspend fun MainActivity.presentLaunchBranding() {
    // Once the flag is set, repeat calls return at once without waiting again.
    if (!launchBrandingPresented) {
        withFrameNanos {}
        withFrameNanos {}
        delay(700L)
        launchBrandingPresented = true
    }
}
