/*
 * Applies the current paint colour or wrap to the renderer, saves it through the repository, then
 * puts the saved selection into UI state, records the analytics attempt and calls onApplied. The
 * renderer call always runs before the save, so a renderer failure stops anything from being
 * saved. Any non-cancellation exception ends in the ERROR save phase with its message.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleWrap
import java.util.concurrent.CancellationException

internal suspend fun VehicleAppearanceController.applySelection(
    snapshot: VehicleAppearanceUiState,
    activeRepository: VehicleAppearanceFeatureRepository,
    selectedWrap: VehicleWrap?,
    prepared: PreparedVehicleWrap?,
    attempt: AnalyticsAttempt,
    activeRenderer: VehicleAppearanceRenderer?,
) {
    try {
        // No wrap category selected means a plain paint colour is being applied.
        val selection = if (snapshot.selectedWrapCategoryId == null) {
            // If runRendererCall returns false, check throws IllegalStateException, which the
            // generic catch below turns into the ERROR phase.
            check(runRendererCall { checkNotNull(activeRenderer).showPaint(snapshot.customPaintArgb) })
            activeRepository.savePaintSelection(snapshot.customPaintArgb)
        } else {
            // When a wrap category is selected, prepared and selectedWrap must be non-null; a null
            // throws here and goes to the failure branch.
            check(runRendererCall { checkNotNull(activeRenderer).showWrap(checkNotNull(prepared)) })
            activeRepository.saveWrapSelection(checkNotNull(selectedWrap), checkNotNull(prepared))
        }
        // If the controller closed while suspended, state, analytics and onApplied are all
        // skipped.
        if (closed) {
            return
        }
        mutableState.value = mutableState.value.copy(
            currentSelection = selection,
            savePhase = AppearanceSavePhase.SAVED,
            transientMessage = "保存成功",
        )
        attempt.finish("success", "save_selection")
        onApplied(selection)
    } catch (e: CancellationException) {
        attempt.finish("cancelled", "save_selection")
        throw e
    } catch (e: Exception) {
        // The failure is recorded even after close; only the state update is skipped.
        attempt.finish(
            "failed",
            "save_selection",
            mapOf("error_code" to "appearance_apply_failed"),
        )
        if (closed) {
            return
        }
        mutableState.value = mutableState.value.copy(
            savePhase = AppearanceSavePhase.ERROR,
            errorMessage = e.message ?: "保存失败",
        )
    }
}
