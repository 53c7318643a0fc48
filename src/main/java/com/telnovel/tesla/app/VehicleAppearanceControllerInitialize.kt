/*
 * Loads appearance categories and seeds wrapCategories in state, ignoring any load failure so the
 * existing state stays as it is.
 */
package com.telnovel.tesla.app

import java.util.concurrent.CancellationException

internal suspend fun VehicleAppearanceController.initialize(
    repository: VehicleAppearanceFeatureRepository,
) {
    val categories = try {
        repository.loadAppearanceCategories()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        return
    }
    try {
        // Only fill in categories when none are present yet.
        if (closed || categories.isEmpty() || mutableState.value.wrapCategories.isNotEmpty()) {
            return
        }
        mutableState.value = mutableState.value.copy(wrapCategories = categories)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        return
    }
}
