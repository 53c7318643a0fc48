/*
 * Draws 44dp circular navigation buttons, either a back chevron or a close "X", directly on a
 * Compose Canvas. The two public composables only fix the icon choice and styling flags, then hand
 * off to one private implementation. That implementation chooses between a glass-card background
 * and a plain clipped circle, and dims the button and blocks clicks when it is disabled. It also
 * gives the button a Button role and a content description for accessibility.
 */
package com.telnovel.tesla.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
fun MaodouBackButton(
    modifier: Modifier = Modifier,
    contentDescription: String = "返回",
    enabled: Boolean = true,
    useGlassEffect: Boolean = true,
    useWallpaperBackdrop: Boolean = true,
    onClick: () -> Unit
) {
    MaodouNavigationButton(
        modifier = modifier,
        contentDescription = contentDescription,
        enabled = enabled,
        closeIcon = false,
        useGlassEffect = useGlassEffect,
        useWallpaperBackdrop = useWallpaperBackdrop,
        onClick = onClick
    )
}

/**
 * The close variant always asks for the glass effect and leaves the wallpaper backdrop at its
 * default of true, so callers cannot turn either off.
 */
@Composable
fun MaodouCloseButton(
    modifier: Modifier = Modifier,
    contentDescription: String = "关闭",
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    MaodouNavigationButton(
        modifier = modifier,
        contentDescription = contentDescription,
        enabled = enabled,
        closeIcon = true,
        useGlassEffect = true,
        onClick = onClick
    )
}

@Composable
private fun MaodouNavigationButton(
    modifier: Modifier,
    contentDescription: String,
    enabled: Boolean,
    closeIcon: Boolean,
    useGlassEffect: Boolean = false,
    useWallpaperBackdrop: Boolean = true,
    onClick: () -> Unit
) {
    val glassModifier = if (useGlassEffect) {
        // takeIf yields null when useWallpaperBackdrop is false, so maodouGlassCard then receives
        // a null layer and a position of Offset.Zero.
        val backgroundConfig = LocalPageWallpaperBackdrop.current
            .takeIf { useWallpaperBackdrop }
        Modifier.maodouGlassCard(
            shape = CircleShape,
            backdrop = backgroundConfig?.layer,
            backdropPosition = backgroundConfig?.position ?: Offset.Zero
        )
    } else {
        // The clip comes before the background and border so both are cut to the circle rather
        // than filling the square 44dp bounds.
        Modifier
            .clip(CircleShape)
            .background(MaodouColors.navigationBackBackground)
            .border(0.5.dp, MaodouColors.subtleBorder, CircleShape)
    }
    // The alpha modifier sits ahead of the background modifiers, so a disabled button fades its
    // background, border and icon together to 0.45.
    Canvas(
        modifier = modifier
            .size(44.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .then(glassModifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription }
    ) {
        // Draws an "X" for the close icon, otherwise a left-pointing chevron.
        val center = Offset(x = size.width / 2f, y = size.height / 2f)
        if (closeIcon) {
            // Each arm reaches 6dp from the centre on both axes, so the two crossing strokes form
            // a 12dp by 12dp "X".
            val arm = 6.dp.toPx()
            drawLine(
                color = MaodouColors.navigationBackIcon,
                start = center + Offset(-arm, -arm),
                end = center + Offset(arm, arm),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
            drawLine(
                color = MaodouColors.navigationBackIcon,
                start = center + Offset(arm, -arm),
                end = center + Offset(-arm, arm),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
        } else {
            // The chevron tip sits 4dp left of centre and its arms end 4dp right and 8dp up or
            // down, giving an 8dp-wide, 16dp-tall left-pointing mark.
            val horizontal = 4.dp.toPx()
            val vertical = 8.dp.toPx()
            val stroke = 2.dp.toPx()
            drawLine(
                color = MaodouColors.navigationBackIcon,
                start = center + Offset(horizontal, -vertical),
                end = center + Offset(-horizontal, 0f),
                strokeWidth = stroke,
                cap = StrokeCap.Round
            )
            drawLine(
                color = MaodouColors.navigationBackIcon,
                start = center + Offset(-horizontal, 0f),
                end = center + Offset(horizontal, vertical),
                strokeWidth = stroke,
                cap = StrokeCap.Round
            )
        }
    }
}
