/*
 * Counts taps on the About screen and acts only once a pause ends the series. Each tap bumps the
 * shared counter and restarts a delayed job kept in shared state; if the job outlives its wait,
 * the count picks the action, haptic feedback fires, and the counter resets.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class TapGestureHandler(
    private val tapScope: CoroutineScope,
    private val tapCount: MutableIntState,
    private val tapResolutionJob: MutableState<Job?>,
    private val state: AboutUiState,
    private val haptics: HapticFeedback,
    private val onAction: (AboutAction) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {
            tapCount.value += 1
            tapResolutionJob.value?.cancel()
            // Resolve the tap series once taps stop: two taps upload logs, three or more open debug.
            tapResolutionJob.value = tapScope.launch {
                // A tap during this wait cancels the job, so the count keeps growing; taps at 0,
                // 200 and 400 ms resolve once, at 710 ms, with a count of three.
                delay(310)
                when {
                    // Three or more taps do nothing when debug is unavailable, with no fallback to
                    // uploading logs.
                    tapCount.value >= 3 && state.debugAvailable -> performAboutAction(haptics, onAction, AboutAction.OpenDebug)
                    tapCount.value == 2 -> performAboutAction(haptics, onAction, AboutAction.UploadLogs)
                }
                // Runs for any count, so a single tap or ignored series leaves the next series
                // starting from zero.
                tapCount.value = 0
            }
        })
    }
}

private fun performAboutAction(haptics: HapticFeedback, onAction: (AboutAction) -> Unit, action: AboutAction) {
    haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
    onAction(action)
}
