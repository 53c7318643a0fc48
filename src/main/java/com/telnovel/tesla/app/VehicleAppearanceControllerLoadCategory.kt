/*
 * Loads the first page of a wrap category and replaces the controller's catalog state with it,
 * merging in the currently selected wrap so the selection is not lost on a category switch. The
 * page is applied only if the caller's generation still equals catalogGeneration and the
 * controller is open. After that, thumbnails are loaded for the new page and the selected wrap, if
 * any, is prepared. Failures set the ERROR phase, and cancellation is rethrown.
 */
package com.telnovel.tesla.app

import java.util.concurrent.CancellationException

internal suspend fun VehicleAppearanceController.loadCategoryCatalog(
    repository: VehicleAppearanceFeatureRepository,
    activeTemplateId: String,
    categoryId: String,
    forceRefresh: Boolean,
    generation: Long,
) {
    try {
        val page = repository.loadWrapCatalog(
            templateId = activeTemplateId,
            categoryId = categoryId,
            forceRefresh = forceRefresh,
        )
        // Drop results from a stale request or a closed controller.
        if (generation != catalogGeneration || closed) return
        // The selected wrap is read from the old list before it is replaced; it is null when
        // nothing is selected or the selected id is absent.
        val selectedWrap = mutableState.value.wraps.firstOrNull { it.id == mutableState.value.selectedWrapId }
        val mergedWraps = mergeWraps(listOfNotNull(selectedWrap), page.wraps)
        // Thumbnail paths are rebuilt from scratch, covering only merged wraps whose thumbnail the
        // repository already has cached.
        mutableState.value = mutableState.value.copy(
            phase = AppearanceContentPhase.READY,
            wrapCategories = page.categories.ifEmpty { mutableState.value.wrapCategories },
            wraps = mergedWraps,
            nextWrapCursor = page.nextCursor,
            thumbnailPaths = mergedWraps.mapNotNull { wrap ->
                repository.cachedThumbnailPath(wrap)?.let { wrap.id to it }
            }.toMap(),
        )
        loadThumbnails(page.wraps)
        mutableState.value.selectedWrapId?.let { prepareWrap(it) }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of surfacing as a load error.
        throw e
    } catch (e: Exception) {
        // The same staleness check keeps an old failure from overwriting a newer load's state.
        if (generation != catalogGeneration || closed) return
        mutableState.value = mutableState.value.copy(
            phase = AppearanceContentPhase.ERROR,
            errorMessage = e.message ?: "车衣目录加载失败",
        )
    }
}
