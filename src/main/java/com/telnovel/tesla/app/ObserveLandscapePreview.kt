/*
 * Watches the pager and turns its settled page into a preview id. collectLatest cancels a pending
 * 150 ms delay whenever the id changes.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow
import com.telnovel.tesla.model.DashboardTheme
import kotlinx.coroutines.flow.collectLatest

private suspend fun observeLandscapePreview(
    pagerState: PagerState,
    themes: List<DashboardTheme>,
    onAction: (ThemeCatalogAction) -> Unit,
) {
    snapshotFlow { pagerState.settledThemeIdOf(themes) }
        .collectLatest { id ->
            handleLandscapePreview(id, onAction)
        }
}

private fun PagerState.settledThemeIdOf(themes: List<DashboardTheme>): String? =
    if (isScrollInProgress) {
        null
    } else {
        themes.getOrNull(settledPage)?.id
    }
