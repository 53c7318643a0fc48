/*
 * Fixes the cache subdirectory where appearance snapshots live and declares two snapshot camera
 * constants. widgetAppearanceFrame resolves names in the same directory that
 * VehicleAppearanceSnapshotCache uses by default.
 */
@file:JvmName("VehicleAppearanceSnapshotCacheKt")

package com.telnovel.tesla.app

import android.content.Context
import java.io.File

const val HomeLandscapeStartupSnapshotCamera = "home-empty-v1-132.5-0-12.1"

const val HomeStartupSnapshotCamera = "home-empty-v1-132.5-6-12.1"

/**
 * Going through applicationContext means any Context gives the same directory.
 */
internal fun appearanceSnapshotDirectory(context: Context): File =
    File(
        context.applicationContext.cacheDir,
        "vehicle-appearance-snapshots-v1"
    )

fun widgetAppearanceFrame(
    context: Context,
    filename: String
): File = File(appearanceSnapshotDirectory(context), filename)
