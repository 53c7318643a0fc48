package com.telnovel.tesla.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

internal object ComposableSingletonsPageBackgroundScreen {
    internal val `lambda-1`: @Composable (BoxScope.() -> Unit) = { }

    /**
     * Runs inside AnimatedVisibility, so this fixed 12sp label shows only while that visibility is
     * on.
     */
    internal val `lambda-2`: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        MaodouText(
            text = "\u6b63\u5728\u540c\u6b65\u80cc\u666f\u2026",
            modifier = Modifier.padding(top = 10.dp),
            color = MaodouColors.secondaryText,
            fontSize = 12.sp,
        )
    }

    /**
     * Uses a fixed state with selectedBackgroundId "asset-01" and no-op callbacks, so back and
     * actions do nothing here.
     */
    internal val `lambda-3`: @Composable (() -> Unit) = {
        PageBackgroundFeatureScreen(
            state = PageBackgroundUiState(selectedBackgroundId = "asset-01"),
            onBack = { },
            onAction = { },
        )
    }
}
