package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import java.util.concurrent.CancellationException

/**
 * Persists a confirmed other-vehicle body color. Success fires the context-click haptic and leaves
 * the editor through `onBack`; a failure surfaces a Chinese message; cancellation propagates, and
 * `saving` is reset in `finally`.
 */
internal suspend fun otherVehiclePaintSave(
    repository: GenericVehiclePaintRepository,
    identifier: String,
    draft: Long,
    haptics: HapticFeedback,
    onBack: () -> Unit,
    error: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        repository.save(identifier, draft)
        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
        onBack()
    } catch (throwable: Exception) {
        // Rethrow cancellation so the caller's scope stops; only other exceptions become the retry
        // message.
        if (throwable is CancellationException) throw throwable
        error.value = "车身颜色保存失败，请重试"
    } finally {
        // Runs after success, failure and cancellation alike, so `saving` never stays true.
        saving.value = false
    }
}
