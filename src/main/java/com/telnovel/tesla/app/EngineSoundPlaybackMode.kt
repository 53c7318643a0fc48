/*
 * Chooses between live drive playback and demo-data preview playback.
 */
package com.telnovel.tesla.app

enum class EngineSoundPlaybackMode {
    DRIVE,
    PREVIEW,
}
