/*
 * Clears the active preview immediately for a null id, but sets a non-null id only after 150 ms.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.delay

private suspend fun handlePortraitPreview(
    id: String?,
    onAction: (ThemeCatalogAction) -> Unit,
) {
    if (id == null) {
        onAction(ThemeCatalogAction.SetActivePreview(null))
        return
    }
    delay(150L)
    onAction(ThemeCatalogAction.SetActivePreview(id))
}
