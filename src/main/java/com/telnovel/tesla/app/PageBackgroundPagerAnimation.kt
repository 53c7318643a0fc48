/*
 * Suspends until the pager has animated to the given page.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.pager.PagerState

private suspend fun animatePagerToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
