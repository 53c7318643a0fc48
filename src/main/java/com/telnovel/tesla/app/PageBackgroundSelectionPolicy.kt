/*
 * Keeps a saved page-background id unless it is an "asset-" id other than the two built-ins that a
 * loaded catalog no longer lists, in which case "asset-01" is used.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.network.PageBackgroundCatalogContract

internal object PageBackgroundSelectionPolicy {
    fun migratedSelection(
        selectedId: String,
        authoritativeCatalog: PageBackgroundCatalogContract?,
    ): String {
        if (!selectedId.startsWith("asset-") ||
            selectedId == "asset-01" ||
            selectedId == "asset-02"
        ) {
            return selectedId
        }
        // With no catalog yet, the id is kept, so "asset-07" survives until a catalog without it
        // arrives.
        return if (
            authoritativeCatalog == null ||
            authoritativeCatalog.backgrounds.any { it.id == selectedId }
        ) {
            selectedId
        } else {
            "asset-01"
        }
    }
}
