/*
 * Holds a package phase with optional progress and message, both defaulting to null.
 */
package com.telnovel.tesla.app

data class WebThemePackageStatus(
    val phase: WebThemePackagePhase,
    val progress: Float? = null,
    val message: String? = null
)
