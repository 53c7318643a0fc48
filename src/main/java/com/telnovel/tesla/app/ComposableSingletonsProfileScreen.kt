/*
 * Composable row extension that simply emits GroupAvatarCarousel.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Receiver RowScope restricts calls to inside a row's content.
 */
@Composable
internal fun RowScope.ProfileGroupAvatarAccessory() { GroupAvatarCarousel() }
