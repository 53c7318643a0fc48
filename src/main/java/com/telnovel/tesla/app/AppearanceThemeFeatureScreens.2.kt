package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.components.MaodouBackButton

// Portrait layout: renderer area below a 56dp header row holding the back and expand buttons.
@Composable
private fun PortraitAppearanceContent(
    state: VehicleAppearanceUiState,
    onBack: () -> Unit,
    onAiWrap: () -> Unit,
    onLandscape: () -> Unit,
    onAction: (VehicleAppearanceAction) -> Unit,
    rendererContent: @Composable (Modifier, Float, () -> Unit) -> Unit,
    rendererManagesSnapshot: Boolean,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The status-bar inset is applied before the 56dp padding, so the body starts right under
        // the header row; change both heights together.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(top = 56.dp)
                .navigationBarsPadding(),
        ) {
            // The passed scope carries constraints measured after all insets, so the body sizes
            // itself to the remaining area.
            PortraitAppearanceBody(
                onAiWrap = onAiWrap,
                state = state,
                onAction = onAction,
                rendererContent = rendererContent,
                rendererManagesSnapshot = rendererManagesSnapshot,
                onLandscape = onLandscape,
                boxScope = this,
            )
        }
        // Declared after the body so it draws above the renderer; its status-bar inset plus 56dp
        // height must stay equal to the body's top offset.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp)
                .height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MaodouBackButton(compact = true, onClick = onBack)
            // The weighted spacer pushes the expand button to the trailing edge.
            Spacer(Modifier.weight(1f))
            AppearanceExpandButton(onClick = onLandscape)
        }
    }
}
