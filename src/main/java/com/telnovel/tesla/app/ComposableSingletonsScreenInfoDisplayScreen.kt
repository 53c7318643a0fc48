/*
 * Holds one shared composable lambda that renders ScreenInfoDisplayScreen with default
 * ScreenInfoPreferences and two no-op callbacks.
 */
@file:Suppress("ktlint:standard:property-naming", "ktlint:standard:function-naming", "ktlint:standard:function-signature")

package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.ScreenInfoPreferences

object `ComposableSingletons$ScreenInfoDisplayScreenKt` {
    /**
     * The two empty lambdas are passed by position, so what they stand for depends on
     * ScreenInfoDisplayScreen's parameter order.
     */
    internal val `lambda$137224989`: @Composable () -> Unit = {
        -> ScreenInfoDisplayScreen(snapshot = LocalSettingsSnapshot(screenInfo = ScreenInfoPreferences()), {}, {})
    }
}
