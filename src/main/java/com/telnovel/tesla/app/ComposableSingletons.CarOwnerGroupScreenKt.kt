package com.telnovel.tesla.app

import androidx.compose.runtime.Composable

internal val `lambda-406367907`: @Composable () -> Unit =
    @Composable {
        // Fixed configuration-unavailable state with empty diagnostics and no-op callbacks, so
        // back and retry do nothing here.
        CarOwnerGroupContent(
            state = CarOwnerGroupScreenState(
                qrCodeUrl = null,
                loadPhase = CarOwnerGroupLoadPhase.CONFIGURATION_UNAVAILABLE,
                loadErrorMessage = "远程配置未提供有效的车友群二维码地址",
                diagnosticEntries = emptyList(),
            ),
            onNavigateBack = {},
            onRetry = {},
        )
    }
