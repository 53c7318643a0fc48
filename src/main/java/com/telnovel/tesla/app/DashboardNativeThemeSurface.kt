/*
 * Shows the given content full-screen and lays a same-sized empty box above it, whose pointer
 * handler keeps waiting for events while it is composed.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

@Composable
internal fun DashboardNativeThemeSurface(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Content is emitted first, so the later overlay sits above it.
        content()

        // Overlay across the whole surface that keeps reading pointer events.
        Box(
            modifier = Modifier
                .matchParentSize()
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        // This loop never exits on its own; the coroutine ends only when it is
                        // cancelled.
                        while (true) {
                            awaitPointerEvent()
                        }
                    }
                },
        )
    }
}
