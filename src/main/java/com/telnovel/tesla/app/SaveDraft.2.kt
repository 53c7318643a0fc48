package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import java.util.concurrent.CancellationException

private suspend fun saveDraft(
    repository: GenericVehicleLicensePlateRepository,
    haptics: HapticFeedback,
    onBack: () -> Unit,
    draft: MutableState<GenericVehiclePlateConfiguration?>,
    manualStyle: MutableState<String>,
    saveFailed: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        // With no draft, the manual style is saved with an empty second field.
        val configuration = draft.value ?: GenericVehiclePlateConfiguration(manualStyle.value, "")
        repository.save(configuration)
        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
        onBack()
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine still stops. Other failures only set the flag,
        // and onBack is skipped.
        if (error is CancellationException) throw error
        saveFailed.value = true
    } finally {
        // Reset after success, failure or cancellation alike.
        saving.value = false
    }
}
