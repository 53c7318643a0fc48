package com.telnovel.tesla.app

private suspend fun refreshPageBackgroundRepository(
    repository: PageBackgroundRepository,
    selectedId: String?,
) {
    // The selected id is forwarded as given, including null.
    repository.refresh(selectedId)
}
