package com.telnovel.tesla.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.math.sin

private val MembershipPurchaseButtonShape = RoundedCornerShape(12.dp)

@Composable
private fun MembershipPurchaseActionButton(
    presentation: MembershipPurchaseActionPresentation,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val infiniteTransition = rememberInfiniteTransition(label = "membership-sparkle")
    val sparkle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1750, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "membership-sparkle-progress",
    )
    val buttonGradient = if (presentation.enabled) {
        Brush.horizontalGradient(
            colors = listOf(MaodouColors.lightBlueAccent, MaodouColors.blueAccent),
        )
    } else {
        // Two equal stops give a flat colour, so the background is a Brush in both states.
        Brush.horizontalGradient(
            listOf(Color.White.copy(alpha = 0.12f), Color.White.copy(alpha = 0.12f)),
        )
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(MembershipPurchaseButtonShape)
            .background(buttonGradient)
            .semantics {
                role = Role.Button
                presentation.unavailableReason?.let { stateDescription = it }
                // Marks the node disabled for accessibility services, matching the clickable being
                // switched off.
                if (!presentation.enabled) disabled()
            }
            .clickable(
                enabled = presentation.enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (presentation.enabled) {
            // Rising sparkles plus a light sweep along the button outline.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Fourteen sparkles, each phase-shifted by index/14 so they rise evenly spaced in
                // time instead of together.
                repeat(14) { index ->
                    val progress = (sparkle + index / 14f) % 1f
                    // Multiplying by 37 modulo 101 scatters the start columns: index 1 sits at
                    // 0.37 of the width, index 3 at 111 % 101 = 10, so 0.10.
                    val x = (index * 37 % 101) / 100f * size.width
                    // Horizontal sway of ±5dp, one sine period per rise, with the phase shifted
                    // per index.
                    val wave = sin((index + progress) * 6.283185f) * 5.dp.toPx()
                    // Rises from 4dp below the bottom edge to 8dp above the top, so each sparkle
                    // enters and leaves out of view.
                    val y = size.height + 4.dp.toPx() - (size.height + 12.dp.toPx()) * progress
                    // Alpha fades linearly from 0.9 to 0 as the sparkle rises; the radius cycles
                    // 1, 1.35 and 1.7dp.
                    drawCircle(
                        color = Color.White.copy(alpha = (0.9f * (1f - progress)).coerceIn(0f, 0.9f)),
                        radius = (1f + (index % 3) * 0.35f).dp.toPx(),
                        center = Offset(x + wave, y),
                    )
                }
                // The centre moves from -0.18 to 1.18 of the width, so the ±0.22 band spans
                // -0.40..0.04 at the start and 0.96..1.40 at the end.
                val sweep = (sparkle * 1.36f - 0.18f) * size.width
                drawRoundRect(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.White.copy(alpha = 0.92f),
                            Color.Transparent,
                        ),
                        start = Offset(sweep - size.width * 0.22f, 0f),
                        end = Offset(sweep + size.width * 0.22f, 0f),
                    ),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    style = Stroke(width = 1.5.dp.toPx()),
                )
            }
        }
        // Drawn after the Canvas so the title sits above the sparkles.
        MaodouText(
            text = presentation.title,
            color = Color.White.copy(alpha = if (presentation.enabled) 1f else 0.45f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
