/*
 * Exports a prepared wrap to the photo library through the repository and maps the outcome onto
 * savePhase. Saved goes back to IDLE with a confirmation message, while Failed results and thrown
 * exceptions set ERROR with a message.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleWrap
import java.util.concurrent.CancellationException

internal suspend fun VehicleAppearanceController.exportWrap(
    repository: VehicleAppearanceFeatureRepository,
    wrap: VehicleWrap,
    prepared: PreparedVehicleWrap,
) {
    try {
        when (val result = repository.exportWrapToPhotos(wrap, prepared)) {
            is VehicleWrapExportResult.Saved -> {
                mutableState.value = mutableState.value.copy(
                    savePhase = AppearanceSavePhase.IDLE,
                    errorMessage = null,
                    transientMessage = "车衣已保存到相册",
                )
            }
            is VehicleWrapExportResult.Failed -> {
                mutableState.value = mutableState.value.copy(
                    savePhase = AppearanceSavePhase.ERROR,
                    errorMessage = result.message,
                )
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is never shown to the user as an export error.
        throw e
    } catch (e: Exception) {
        // A closed controller keeps its state untouched after a thrown failure.
        if (closed) {
            return
        }
        mutableState.value = mutableState.value.copy(
            savePhase = AppearanceSavePhase.ERROR,
            errorMessage = e.message ?: "保存到相册失败",
        )
    }
}
