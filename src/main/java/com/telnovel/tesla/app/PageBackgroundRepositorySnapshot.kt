/*
 * Immutable repository state: phase, catalog, revision, asset generation and message, defaulting
 * to idle and empty.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.network.PageBackgroundCatalogContract

internal data class PageBackgroundRepositorySnapshot(
    val phase: PageBackgroundRepositoryPhase = PageBackgroundRepositoryPhase.IDLE,
    val catalog: PageBackgroundCatalogContract? = null,
    val authoritativeRevision: String? = null,
    val assetGeneration: Int = 0,
    val message: String? = null,
)
