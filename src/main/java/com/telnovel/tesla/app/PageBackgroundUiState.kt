/*
 * Holds the page-background picker state; by default the built-in list is ready with "asset-01"
 * selected and no save pending.
 */
package com.telnovel.tesla.app

data class PageBackgroundUiState(
    val phase: PageBackgroundCatalogPhase = PageBackgroundCatalogPhase.READY,
    val options: List<PageBackgroundOption> = builtInPageBackgroundOptions(),
    val selectedOptionId: String = "asset-01",
    val savingOptionId: String? = null,
    val errorMessage: String? = null,
    val saveErrorMessage: String? = null,
)
