package com.telnovel.tesla.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Both slots are empty, so any caller using them draws nothing.
 */
internal object ComposableSingletonsOtherVehicleRootScreen {
    internal val `lambda-1`: @Composable (ColumnScope.() -> Unit) = { }

    internal val `lambda-2`: @Composable (ColumnScope.() -> Unit) = { }
}
