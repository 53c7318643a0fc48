/*
 * Undoes the host's screen settings on disposal. It closes the keep-screen-on lease and shows the
 * system bars again. It then turns light status bars off and restores the navigation bars' light
 * setting to the value saved beforehand.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.Closeable

class HostSystemBarsRestore(
    private val keepScreenOnLease: Closeable,
    private val controller: WindowInsetsControllerCompat,
    private val previousLightNavigationBars: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        keepScreenOnLease.close()
        controller.show(WindowInsetsCompat.Type.systemBars())
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = previousLightNavigationBars
    }
}
