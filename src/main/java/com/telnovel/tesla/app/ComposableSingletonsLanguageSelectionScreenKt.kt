/*
 * Draws two language-selection previews, each inside a full-size box on the primary background:
 * one shows the whole screen built from a settings snapshot, the other shows its inner content
 * with explicit arguments and no-op callbacks.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
internal fun LanguageSelectionScreenPreview() {
    Box(
        Modifier
            .fillMaxSize()
            .background(MaodouColors.primaryBackground),
    ) {
        LanguageSelectionScreen(LocalSettingsSnapshot(languageTag = "zh-Hans"), {}, {})
    }
}

@Composable
internal fun LanguageSelectionContentPreview() {
    Box(
        Modifier
            .fillMaxSize()
            .background(MaodouColors.primaryBackground),
    ) {
        // The first argument is "en" while the text comes from the "zh-Hans" copy, and the
        // background comes from a snapshot built with its default values.
        LanguageSelectionContent("en", true, {}, {}, {}, languageSelectionCopy("zh-Hans"), LocalSettingsSnapshot().pageBackground)
    }
}
