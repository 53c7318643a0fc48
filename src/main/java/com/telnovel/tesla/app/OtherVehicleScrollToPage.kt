/*
 * Moves the pager to a page, animating only when the system animator duration scale is above zero,
 * and otherwise jumping straight there.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.provider.Settings

import androidx.compose.foundation.pager.PagerState

private suspend fun otherVehicleScrollToPage(
    context: Context,
    pager: PagerState,
    page: Int,
) {
    // When the setting is absent, the default of 1 keeps animation on.
    val animationsEnabled = Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    ) > 0f
    if (animationsEnabled) pager.animateScrollToPage(page) else pager.scrollToPage(page)
}
