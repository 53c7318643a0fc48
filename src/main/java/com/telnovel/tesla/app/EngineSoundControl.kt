/*
 * Bundles playback state, error and start, stop and reload callbacks; toggle starts only when OFF.
 */
package com.telnovel.tesla.app

data class EngineSoundControl(
    val state: EngineSoundPlaybackState,
    val error: String?,
    val start: () -> Unit,
    val stop: () -> Unit,
    val reloadSelectedIfActive: () -> Unit,
) {
    val toggle: () -> Unit = {
        if (state == EngineSoundPlaybackState.OFF) start() else stop()
    }
}
