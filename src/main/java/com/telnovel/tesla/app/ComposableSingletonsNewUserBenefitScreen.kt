package com.telnovel.tesla.app

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$NewUserBenefitScreenKt` {
    /**
     * 4320 minutes is 72 hours, or three days; both handlers do nothing.
     */
    internal val `lambda$1461135871`: @Composable () -> Unit = {
        NewUserBenefitPrompt(
            remainingMinutes = 4320,
            actionLabel = "去授权",
            onAction = {},
            onCancel = {})
    }

    /**
     * 90 minutes is an hour and a half; handlers again do nothing.
     */
    internal val `lambda$-1104560990`: @Composable () -> Unit = {
        NewUserBenefitPrompt(
            remainingMinutes = 90,
            actionLabel = "去授权",
            onAction = {},
            onCancel = {})
    }
}
