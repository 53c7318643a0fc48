/*
 * Saves the order given by orderedIds, along with the draft's original, removed ids and request
 * id.
 */
package com.telnovel.tesla.app

private suspend fun saveDraft(store: DashboardStore, current: DashboardLibraryDraft, orderedIds: List<String>) {
    store.editFavorites(current.original, orderedIds, current.removedIds, current.requestId)
}
