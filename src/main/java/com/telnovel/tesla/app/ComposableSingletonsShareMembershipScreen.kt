/*
 * Holds one composable lambda showing ShareMembershipScreen with fixed sample arguments, a
 * non-debug build, a null access token and a no-op back action.
 */
@file:Suppress("ktlint:standard:property-naming", "ktlint:standard:function-naming", "ktlint:standard:function-signature")

package com.telnovel.tesla.app

import androidx.compose.runtime.Composable

object `ComposableSingletons$ShareMembershipScreenKt` {
    internal val `lambda$-1793022207`: @Composable () -> Unit = {
        -> ShareMembershipScreen(isDebugBuild = false, airId = "LRP0R4CT9QU973671", accessToken = null, onBack = {}, appVersion = "1.5.0", lang = "zh-Hans")
    }
}
