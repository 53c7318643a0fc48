package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
private fun PortraitAppearanceContent(
    state: VehicleAppearanceUiState,
    onAction: (VehicleAppearanceAction) -> Unit,
    resolveDerivedViewport: (Size, VehicleViewportCoordinateSystem, Float, Float, Boolean) -> com.telnovel.tesla.ui.components.vehicle.VehicleDerivedViewportState,
    viewportDiagnosticsEnabled: Boolean,
    onExpand: () -> Unit,
    onGenerateWrap: (() -> Unit)?,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val bottomInset = 20.dp
        // 40dp button height plus the 12dp gap above the panel.
        val topReservedHeight = if (onGenerateWrap != null) 52.dp else 0.dp
        val reservedPreviewHeight = 120.dp
        val minPreviewHeight = 0.dp
        // 编辑面板高度随宽度增长，但至少给预览留出 reservedPreviewHeight
        val desiredPanelHeight = maxWidth * 0.75f + 111.dp
        // The panel takes its desired height only while the preview can keep at least 120dp. Width
        // 400dp and height 800dp with the button give min(411, 800-20-52-120=608) = 411dp.
        val panelHeight = minOf(
            desiredPanelHeight,
            maxOf(
                maxHeight - bottomInset - topReservedHeight - reservedPreviewHeight,
                minPreviewHeight,
            ),
        )
        // Only negative when even a zero-height panel leaves no room, as maxHeight minus insets is
        // below zero.
        val previewHeight =
            (maxHeight - bottomInset - panelHeight - topReservedHeight)
                .coerceAtLeast(minPreviewHeight)
        // Width 400dp gives 400/0.5552486 ≈ 720.4dp, capped at maxHeight.
        val rendererWidth = minOf(maxHeight, maxWidth / 0.5552486f)
        // 预览区变矮时放大渲染，让车身仍然填满预览
        val rendererZoomFactor = if (previewHeight > 0.dp) {
            (rendererWidth / previewHeight).coerceIn(1f, 4f)
        } else {
            1f
        }

        // Keeps one retry lambda while onAction is unchanged, so VehiclePreview doesn't get a new
        // onRetry each recomposition.
        val onRetry = remember(onAction) {
            { onAction(VehicleAppearanceAction.RetryRenderer) }
        }
        VehiclePreview(
            state = state,
            modifier = Modifier
                .fillMaxWidth()
                .height(previewHeight)
                .clipToBounds(),
            onRetry = onRetry,
            resolveDerivedViewport = resolveDerivedViewport,
            selectedRendererZoomFactor = rendererZoomFactor,
            onExpand = onExpand,
            viewportDiagnosticsEnabled = viewportDiagnosticsEnabled,
        )

        if (onGenerateWrap != null) {
            // “AI 生成车衣”入口，悬浮在编辑面板上方
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = -(panelHeight + bottomInset + 12.dp))
                    .height(40.dp)
                    .maodouGlassCard(RoundedCornerShape(20.dp))
                    .clickable(
                        role = Role.Button,
                        onClick = onGenerateWrap,
                    )
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative only; the text beside it labels the button.
                Image(
                    painter = painterResource(id = R.drawable.car_side),
                    contentDescription = null,
                    modifier = Modifier.size(width = 35.dp, height = 16.dp),
                    colorFilter = ColorFilter.tint(Color.White),
                )
                MaodouText(
                    text = "AI 生成车衣",
                    fontSize = 13.sp,
                    color = Color.White,
                )
            }
        }

        // Padding is applied before height, so panelHeight excludes the 20dp bottom inset.
        AppearanceEditorPanel(
            state = state,
            onAction = onAction,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(
                    start = 16.dp,
                    end = 16.dp,
                    bottom = bottomInset,
                )
                .fillMaxWidth()
                .height(panelHeight),
            isPreviewExpanded = false,
        )
    }
}

@Composable
private fun AppearanceExpandButton(onClick: () -> Unit) {
    Canvas(
        modifier = Modifier
            .size(44.dp)
            .maodouGlassCard(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "横屏展示" },
    ) {
        val stroke = 2.dp.toPx()
        val centre = Offset(size.width / 2f, size.height / 2f)
        // Each arrow runs from 2dp to 8dp out from the centre, with two corner strokes forming its
        // head.
        val outerOffset = 8.dp.toPx()
        val tick = 2.dp.toPx()
        val strokeColor = MaodouColors.navigationBackIcon
        // 指向左上角的箭头
        drawLine(strokeColor, centre + Offset(-outerOffset, -tick), centre + Offset(-outerOffset, -outerOffset), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(strokeColor, centre + Offset(-outerOffset, -outerOffset), centre + Offset(-tick, -outerOffset), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(strokeColor, centre + Offset(-outerOffset, -outerOffset), centre + Offset(-tick, -tick), strokeWidth = stroke, cap = StrokeCap.Round)
        // 指向右下角的箭头
        drawLine(strokeColor, centre + Offset(tick, tick), centre + Offset(outerOffset, outerOffset), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(strokeColor, centre + Offset(outerOffset, outerOffset), centre + Offset(outerOffset, tick), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(strokeColor, centre + Offset(outerOffset, outerOffset), centre + Offset(tick, outerOffset), strokeWidth = stroke, cap = StrokeCap.Round)
    }
}
