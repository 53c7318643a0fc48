/*
 * Contract for page background data: a snapshot StateFlow, preparing and refreshing for a
 * selection, image path lookup and remote cache clearing.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.StateFlow

internal interface PageBackgroundRepository {
    val state: StateFlow<PageBackgroundRepositorySnapshot>
    suspend fun prepare(selectedId: String)
    suspend fun refresh(selectedId: String)
    fun imagePath(selectionId: String, thumbnail: Boolean): String?
    fun clearRemoteCache()
}
