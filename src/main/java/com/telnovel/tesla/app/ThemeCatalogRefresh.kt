/*
 * Suspends while the catalog repository refreshes, so callers need a coroutine.
 */
package com.telnovel.tesla.app

internal suspend fun refreshThemeCatalog(catalogRepository: WebV2CatalogRepository) {
    catalogRepository.refresh()
}
