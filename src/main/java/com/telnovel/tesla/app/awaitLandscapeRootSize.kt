package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.first

// Suspends until the root is laid out wider than it is tall.
private suspend fun awaitLandscapeRootSize(rootSize: MutableState<IntSize>): IntSize =
    snapshotFlow { rootSize.value }
        .first { it.width > it.height }
