package com.telnovel.tesla.model

/** assetName is a bundled hud_ icon; filePath an icon file on disk; the fallback always draws. */
data class ManeuverArtworkSnapshot(
    val assetName: String?,
    val filePath: String?,
    val fallbackAssetName: String
)
