/*
 * Renders ScreenInfoDisplayScreen with default
 * ScreenInfoPreferences and two no-op callbacks.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.ScreenInfoPreferences

@Composable
internal fun ScreenInfoDisplayScreenPreview() {
    ScreenInfoDisplayScreen(LocalSettingsSnapshot(screenInfo = ScreenInfoPreferences()), {}, {})
}
