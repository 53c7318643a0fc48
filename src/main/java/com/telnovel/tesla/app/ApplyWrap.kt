/*
 * Applies a generated wrap by preparing it from the task, showing it in the renderer and saving
 * the selection, with requireCurrentPreview called before each step so the flow can stop partway.
 * The attempt is finished as success, cancelled or failed, and state.working is cleared on every
 * exit.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.ui.parity.IosToastCenter
import java.util.concurrent.CancellationException

internal suspend fun applyWrap(
    model: AiWrapVehicleProfile,
    task: AiWrapTask,
    repository: AiWrapRepository,
    renderer: ProductionVehicleRenderer,
    appearanceApi: NetworkVehicleAppearanceRepository,
    applyAttempt: AnalyticsAttempt,
    state: AiWrapScreenState,
    lifecycle: LifecycleOwner,
    latestProfile: State<AiWrapVehicleProfile>,
) {
    try {
        requireCurrentPreview(lifecycle, repository, state, latestProfile, task, model)
        val (wrap, prepared) = repository.prepareApplication(task)
        requireCurrentPreview(lifecycle, repository, state, latestProfile, task, model)
        // error() throws IllegalStateException, which the generic handler below records as a
        // failure.
        if (repository.eligibleTemplate() != model.templateId) {
            error("车衣与当前车型不匹配")
        }
        requireCurrentPreview(lifecycle, repository, state, latestProfile, task, model)
        renderer.showWrap(prepared)
        requireCurrentPreview(lifecycle, repository, state, latestProfile, task, model)
        // Checked again after rendering, so nothing is saved unless the renderer now shows this
        // exact model and template.
        if (renderer.currentModelId != model.modelId || renderer.currentTemplateId != model.templateId) {
            error("车衣与当前车型不匹配")
        }
        appearanceApi.saveGeneratedWrapSelection(wrap, prepared)
        applyAttempt.finish("success", "apply")
        IosToastCenter.showSuccess("车衣已应用")
    } catch (error: CancellationException) {
        applyAttempt.finish("cancelled", "apply")
        throw error
    } catch (error: Exception) {
        applyAttempt.finish("failed", "apply")
        state.error = error.message ?: "应用失败，请重试"
    } finally {
        state.working = null
    }
}
