package com.telnovel.tesla

import com.telnovel.tesla.data.AndroidBetaAccessState

/**
 * Shows the main app once beta access is allowed and the launch branding has
 * been presented, unless access was already granted.
 */
internal suspend fun MainActivity.showMainAppIfAllowed(
    state: AndroidBetaAccessState,
    skipInitialDeepLink: Boolean,
) {
    // All three conditions must hold. If any one fails, this returns without showing anything.
    if (state.allowed && launchBrandingPresented && !betaAccessAllowed) {
        showMainApp(skipInitialDeepLink, state.offline)
    }
}
