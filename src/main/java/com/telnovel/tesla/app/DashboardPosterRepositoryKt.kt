/*
 * Defines the poster cache limits and hash pattern and maps an environment to its cache directory.
 * It also lets composables obtain the shared repository for the selected environment.
 */
@file:JvmName("DashboardPosterRepositoryKt")

package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.io.File

/**
 * Exactly 64 lowercase hex characters, used both for poster hashes and for recognising cache file
 * names.
 */
internal val dashboardPosterHash = """^[a-f0-9]{64}$""".toRegex()

internal const val DashboardPosterCacheAgeMillis = 7L * 24 * 60 * 60 * 1000

internal const val DashboardPosterCacheBytes = 96L * 1024 * 1024

/**
 * Names the directory by a hash of the environment with trailing slashes removed, so a base URL
 * with and without a trailing slash shares one cache.
 */
fun dashboardPosterDirectory(cacheDir: File, environment: String): File =
    File(cacheDir, "dashboard-posters/${webV2Sha256(environment.trimEnd('/').toByteArray())}")

@Composable
fun rememberDashboardPosterRepository(): DashboardPosterRepository {
    val context = LocalContext.current.applicationContext
    val environment = ApiServerSelection.coreBaseUrl(context)
    // Looked up again from the shared registry whenever the context or selected environment
    // changes.
    return remember(context, environment) { DashboardPosterRepositories.get(context, environment) }
}
