/*
 * Holds one composable lambda that renders ContactDeveloperFeatureScreen with a default
 * ContactDeveloperUiState and two empty callbacks.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable

// Composable lambdas hoisted out of ContactDeveloperScreen.kt.
internal object ComposableSingletonsContactDeveloperScreen {
    /**
     * Being a val of an object, this lambda is created once and the same instance is reused.
     */
    internal val defaultStatePreview: @Composable () -> Unit = {
        ContactDeveloperFeatureScreen(
            ContactDeveloperUiState(),
            {},
            {},
        )
    }
}
