/*
 * Draws the legacy home fallback content with a fixed state and a no-op lambda for each of its
 * five handlers.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import com.telnovel.tesla.model.SpeedUnitPreference

@Composable
internal fun LegacyHomeFallbackPreview() {
    LegacyHomeFallbackContent(
        state =
            LegacyHomeUiState(
                null,
                null,
                SpeedUnitPreference.KILOMETERS_PER_HOUR,
                null,
                LegacyVehicleInfoState.UNBOUND,
                false,
                false,
                true,
            ),
        onLoginClick = {},
        onKeepDataLogin = {},
        onFreshLogin = {},
        onReconnectClick = {},
        onVehicleManagementClick = {},
    )
}
