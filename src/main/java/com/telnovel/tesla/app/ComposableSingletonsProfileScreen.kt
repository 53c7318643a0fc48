package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProfileScreen {
    /**
     * Always calls GroupAvatarCarousel with no arguments, taking nothing from the row.
     */
    internal val `lambda-1`: @Composable (RowScope.() -> Unit) = { GroupAvatarCarousel() }
}
