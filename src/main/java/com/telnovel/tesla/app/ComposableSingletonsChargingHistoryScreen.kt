package com.telnovel.tesla.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * One shared instance, so the loading item's lambda stays identical across recompositions.
 */
internal object ComposableSingletonsChargingHistoryScreen {
    val lambda963403647: @Composable LazyItemScope.() -> Unit = @Composable {
        ChargingHistoryLoadingState()
    }
}
