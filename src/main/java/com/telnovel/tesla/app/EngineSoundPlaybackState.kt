/*
 * Playback moves from OFF to LOADING, then to PLAYING on ready.
 */
package com.telnovel.tesla.app

enum class EngineSoundPlaybackState { OFF, LOADING, PLAYING }
