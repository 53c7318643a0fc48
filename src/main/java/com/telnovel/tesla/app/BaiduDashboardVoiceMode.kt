/*
 * Suspends the caller until the voice player's initialized signal completes.
 */
package com.telnovel.tesla.app

internal suspend fun awaitVoicePlayerReady(player: BaiduNavigationVoice) {
    player.initialized.await()
}
