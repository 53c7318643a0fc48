/*
 * Jumps the pager to the page whose theme id matches, without animation. It does nothing when no
 * theme matches or that page is already current.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.pager.PagerState
import com.telnovel.tesla.model.DashboardTheme

private suspend fun scrollToPositioningTheme(
    themes: List<DashboardTheme>,
    positioningThemeId: String,
    pagerState: PagerState,
) {
    val targetIndex = themes.indexOfFirst { theme -> theme.id == positioningThemeId }
    if (targetIndex < 0 || targetIndex == pagerState.currentPage) return
    pagerState.scrollToPage(targetIndex)
}
