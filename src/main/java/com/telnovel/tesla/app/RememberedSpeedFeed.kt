/*
 * Pairs an Android Context with a SpeedFeedUiState and exposes the state's fields as read-through
 * properties.
 */
package com.telnovel.tesla.app

import android.content.Context

internal data class RememberedSpeedFeed(
    val context: Context,
    val uiState: SpeedFeedUiState,
) {
    /**
     * These getters read uiState on each access, so they always match it; equality and copy cover
     * only context and uiState.
     */
    val availability: SpeedFeedAvailability
        get() = uiState.availability

    val sample: RealSpeedSample?
        get() = uiState.sample

    val message: String?
        get() = uiState.message

    val resolutionTitle: String?
        get() = uiState.resolutionTitle

    val onResolve: (() -> Unit)?
        get() = uiState.onResolve
}
