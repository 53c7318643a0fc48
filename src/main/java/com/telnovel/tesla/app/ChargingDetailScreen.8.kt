package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.theme.MaodouColors

// Battery progress bar of the charging detail screen. It draws a rounded track, an optional
// target bar and the current progress bar, and it describes the level to accessibility services.
@Composable
private fun DetailBatteryProgress(progress: Float, targetProgress: Float?) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(14.dp)
            .semantics { contentDescription = "当前电量 ${formatDetailNumber(progress.coerceIn(0f, 1f) * 100.0, 0)}%" },
    ) {
        // Centres the 6dp bar vertically; in the 14dp canvas this is (14 - 6) / 2 = 4dp.
        val y = (size.height - 6.dp.toPx()) / 2f
        val h = 6.dp.toPx()
        val clipPath = Path().apply {
            addRoundRect(RoundRect(0f, y, size.width, y + h, CornerRadius(h / 2f)))
        }
        drawPath(clipPath, MaodouColors.overlayBackground)
        // Clipping to the rounded track rounds the bar ends; plain rects would have square
        // corners.
        clipPath(clipPath) {
            // A null target draws no target bar.
            targetProgress?.also { target ->
                drawRect(
                    MaodouColors.chargingProgress.copy(alpha = 0.3f),
                    Offset(0f, y),
                    Size(size.width * target.coerceIn(0f, 1f), h),
                )
            }
            // Drawn after the target bar so the full-colour progress covers it, and the faded
            // target shows only past the current level.
            drawRect(
                MaodouColors.chargingProgress,
                Offset(0f, y),
                Size(size.width * progress.coerceIn(0f, 1f), h),
            )
        }
    }
}
