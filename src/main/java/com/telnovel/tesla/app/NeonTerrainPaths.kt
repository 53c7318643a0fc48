package com.telnovel.tesla.app

import androidx.compose.ui.graphics.Path

/**
 * Private top-level class: only code in this same file can use it.
 */
private data class NeonTerrainPaths(
    val terrain: Path,
    val dots: Path,
    val reflection: Path
)
