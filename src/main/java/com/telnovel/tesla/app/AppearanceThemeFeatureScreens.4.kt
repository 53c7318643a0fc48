package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouBackButton

// Landscape appearance layout, the vehicle preview with its static snapshot
// fallback, and the render-phase status messages.
@Composable
private fun LandscapeAppearanceContent(
    state: VehicleAppearanceUiState,
    onExit: () -> Unit,
    onAction: (VehicleAppearanceAction) -> Unit,
    rendererContent: (@Composable (Modifier, Float, (() -> Unit)?) -> Unit)?,
    rendererManagesSnapshot: Boolean
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        VehiclePreview(
            state = state,
            modifier = Modifier.fillMaxSize(),
            onRetry = { onAction(VehicleAppearanceAction.RetryRenderer) },
            rendererContent = rendererContent,
            rendererManagesSnapshot = rendererManagesSnapshot,
            presentationScale = 2.9f
        )
        // Declared after the preview so it draws on top; status bar padding keeps it below the
        // system bar.
        MaodouBackButton(
            text = "退出横屏",
            onClick = onExit,
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 16.dp, top = 16.dp)
        )
    }
}

@Composable
private fun VehiclePreview(
    state: VehicleAppearanceUiState,
    modifier: Modifier,
    onRetry: () -> Unit,
    rendererContent: (@Composable (Modifier, Float, (() -> Unit)?) -> Unit)?,
    rendererManagesSnapshot: Boolean,
    presentationScale: Float,
    onPreviewTap: (() -> Unit)? = null
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        // Renderer and snapshot get the same fill-size modifier and scale, so the snapshot covers
        // exactly the area the renderer draws in.
        val staticSnapshotModifier = Modifier.fillMaxSize()
        // The renderer is composed first, so the snapshot and status pills, added later in the
        // Box, draw above it while it is not ready.
        rendererContent?.invoke(staticSnapshotModifier, presentationScale, onPreviewTap)
        // Show the static snapshot unless a renderer is present and either manages it or is ready.
        if (rendererContent == null || (!rendererManagesSnapshot && state.renderPhase != VehicleRenderPhase.READY)) {
            Image(
                painter = painterResource(R.drawable.vehicle_appearance_default_snapshot),
                contentDescription = "车辆外观静态占位图",
                modifier = staticSnapshotModifier
                    .appearanceSnapshotTap(onPreviewTap)
                    .graphicsLayer {
                        // graphicsLayer scaling is visual only: layout keeps the unscaled size,
                        // and the tap modifier before it keeps the unscaled hit area.
                        scaleX = presentationScale
                        scaleY = presentationScale
                    },
                contentScale = ContentScale.Fit
            )
        }
        // Must stay exhaustive. PREPARING and READY show no pill, and only ERROR offers a retry.
        when (state.renderPhase) {
            VehicleRenderPhase.PREPARING -> Unit
            VehicleRenderPhase.READY -> Unit
            VehicleRenderPhase.UNAVAILABLE -> {
                StatusPill(
                    title = state.renderMessage ?: "当前显示静态车辆预览",
                    subtitle = "Android 实时 3D 渲染器尚未接入",
                    actionLabel = null,
                    onAction = null
                )
            }
            VehicleRenderPhase.ERROR -> {
                StatusPill(
                    title = state.renderMessage ?: "车辆模型加载失败",
                    subtitle = null,
                    actionLabel = "重试",
                    onAction = onRetry
                )
            }
        }
    }
}
