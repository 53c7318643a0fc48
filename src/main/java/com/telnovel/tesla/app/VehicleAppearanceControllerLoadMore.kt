/*
 * Fetches the next page of the current category from the given cursor and appends it to the loaded
 * wraps. Results are dropped when the generation is stale or the controller is closed. On success,
 * the cursor advances, loadingMoreWraps is cleared and cached thumbnail paths are added for the
 * new page. A failure clears the loading flag and records wrapPaginationError without changing the
 * phase, so the list already shown stays.
 */
package com.telnovel.tesla.app

import java.util.concurrent.CancellationException

internal suspend fun VehicleAppearanceController.loadMoreCatalog(
    repository: VehicleAppearanceFeatureRepository,
    activeTemplateId: String,
    categoryId: String,
    cursor: String,
    generation: Long,
) {
    try {
        val page = repository.loadWrapCatalog(
            templateId = activeTemplateId,
            categoryId = categoryId,
            cursor = cursor,
        )
        // Drop results from a stale request or a closed controller.
        if (generation != catalogGeneration || closed) return
        // Existing wraps go first, and the new page is passed second.
        val mergedWraps = mergeWraps(mutableState.value.wraps, page.wraps)
        // The thumbnail map is extended, not rebuilt; for a repeated id, the new page's path
        // replaces the old one.
        mutableState.value = mutableState.value.copy(
            phase = AppearanceContentPhase.READY,
            wraps = mergedWraps,
            nextWrapCursor = page.nextCursor,
            loadingMoreWraps = false,
            thumbnailPaths = mutableState.value.thumbnailPaths + page.wraps.mapNotNull { wrap ->
                repository.cachedThumbnailPath(wrap)?.let { wrap.id to it }
            }.toMap(),
        )
        loadThumbnails(page.wraps)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (generation != catalogGeneration || closed) return
        mutableState.value = mutableState.value.copy(
            loadingMoreWraps = false,
            wrapPaginationError = e.message ?: "加载更多失败",
        )
    }
}
