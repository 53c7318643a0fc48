package com.telnovel.tesla.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ChargingHistoryLoadingItem() {
    ChargingHistoryLoadingState()
}
