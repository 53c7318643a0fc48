/*
 * Shows ShareMembershipScreen with fixed sample arguments, a
 * non-debug build, a null access token and a no-op back action.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable

@Composable
internal fun ShareMembershipScreenPreview() {
    ShareMembershipScreen(isDebugBuild = false, airId = "LRP0R4CT9QU973671", accessToken = null, onBack = {}, appVersion = "1.5.0", lang = "zh-Hans")
}
