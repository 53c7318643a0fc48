/*
 * Two parameterless composables show NewUserBenefitPrompt with the same action title and empty
 * callbacks; they differ only in remaining minutes.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable

@Composable
internal fun NewUserBenefitPromptThreeDays() {
    // 4320 minutes is 3 days (4320 / 60 / 24).
    NewUserBenefitPrompt(
        remainingMinutes = 4320,
        actionTitle = "去授权",
        onAction = {},
        onDismiss = {})
}

@Composable
internal fun NewUserBenefitPromptNinetyMinutes() {
    NewUserBenefitPrompt(
        remainingMinutes = 90,
        actionTitle = "去授权",
        onAction = {},
        onDismiss = {})
}
