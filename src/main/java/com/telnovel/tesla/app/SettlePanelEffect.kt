package com.telnovel.tesla.app

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// Drag-stop handler for the panel; settles it using the release velocity.
internal fun SettlePanelEffect(
    settlePanelDelegate: State<(Float) -> Unit>,
): suspend CoroutineScope.(Float) -> Unit = { velocity ->
    settlePanelDelegate.value(velocity)
}
