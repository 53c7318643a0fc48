/*
 * Asks the repository to refresh, passing the currently selected option id.
 */
package com.telnovel.tesla.app

private suspend fun refreshPageBackgroundRepository(
    repository: PageBackgroundRepository,
    selectedId: String,
) {
    repository.refresh(selectedId)
}
