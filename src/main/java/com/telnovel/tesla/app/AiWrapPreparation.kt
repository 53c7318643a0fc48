/*
 * Prepares a chosen wrap for 3D preview: it checks the wrap's template against the vehicle
 * profile, selects the model in the renderer, fetches the wrap detail and preview file, waits for
 * the renderer to settle, then shows the wrap and records it in the screen state.
 * requireCurrentPreview runs again after each suspending stage. A sibling job raises previewSlow
 * after 15 seconds, and the finally block resets it on every exit.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.prepareSelectedWrap(
    repository: AiWrapRepository,
    model: AiWrapVehicleProfile,
    selected: AiWrapTask,
    renderer: ProductionVehicleRenderer,
    state: AiWrapScreenState,
    owner: LifecycleOwner,
    latestProfile: State<AiWrapVehicleProfile?>,
) {
    // The job runs in the caller's scope, not in this function's body, so it must be cancelled
    // explicitly.
    val slowHintJob = launch {
        delay(15_000)
        state.previewSlow = true
    }
    try {
        val template = repository.eligibleTemplate()
        check(template == model.templateId) { "车衣与当前车型不匹配" }
        requireCurrentPreview(owner, repository, state, latestProfile, selected, model)
        renderer.selectModel(model.modelId)
        val detail = repository.detail(selected.id)
        // A failed check throws IllegalStateException, which ends preparation before anything is
        // shown.
        check(detail.id == selected.id && detail.templateId == model.templateId) { "车衣与当前车型不匹配" }
        val preview = repository.preview(detail)
        // Wait until the renderer has either finished loading or failed.
        val localized = renderer.statusUpdates.first {
            it.availability == VehicleAppearanceRendererAvailability.READY ||
                it.availability == VehicleAppearanceRendererAvailability.ERROR
        }
        check(localized.availability == VehicleAppearanceRendererAvailability.READY) {
            localized.message ?: "3D 模型加载失败，请重试"
        }
        requireCurrentPreview(owner, repository, state, latestProfile, selected, model)
        // The same preview path fills both path arguments.
        val asset = PreparedVehicleWrap(
            selected.id,
            selected.templateId,
            preview.absolutePath,
            preview.absolutePath,
            null,
            selected.id,
        )
        renderer.showWrap(asset)
        requireCurrentPreview(owner, repository, state, latestProfile, selected, model)
        // This is set only after every check has passed, so a failure leaves preparedId unchanged.
        state.preparedId = selected.id
    } finally {
        // Without this cancel, the delayed job could set previewSlow back to true after this
        // reset.
        slowHintJob.cancel()
        state.previewSlow = false
    }
}
