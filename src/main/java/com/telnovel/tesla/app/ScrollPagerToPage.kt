package com.telnovel.tesla.app

import androidx.compose.foundation.pager.PagerState

/**
 * 滚动分页器到页.
 * @param state 状态
 * @param page 页
 * @return Unit
 */
private suspend fun scrollPagerToPage(state: PagerState, page: Int) = state.animateScrollToPage(page)
