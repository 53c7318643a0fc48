package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import kotlin.math.roundToInt

// Draws a looping sweep highlight over its content, driven by an animated progress value;
// the effect loops the progress while loading and lets it run out once loading ends.
@Composable
private fun WrapLoadingSweep(loading: Boolean, modifier: Modifier) {
    // Starting at 1f keeps the highlight hidden, because drawing skips progress 1f.
    val sweep = remember { Animatable(1f) }
    LaunchedEffect(loading) {
        val scale = coroutineContext[MotionDurationScale]
        if (!loading) {
            if (sweep.value < 1f) {
                // Finishes the pass at the looping speed: from 0.4, the remaining 0.6 takes 540
                // ms.
                sweep.animateTo(
                    1f,
                    animationSpec = tween(((1f - sweep.value) * 900).roundToInt(), easing = LinearEasing),
                )
            }
            return@LaunchedEffect
        }
        // With animations disabled, park the highlight in the middle instead of looping.
        if (scale?.scaleFactor == 0f) {
            sweep.snapTo(0.5f)
            return@LaunchedEffect
        }
        sweep.snapTo(0f)
        while (true) {
            sweep.animateTo(1f, animationSpec = tween(900, easing = LinearEasing))
            // If animations are turned off mid-loop, the loop ends after this pass and the
            // highlight parks in the middle.
            if (scale?.scaleFactor == 0f) {
                break
            }
            sweep.snapTo(0f)
        }
        sweep.snapTo(0.5f)
    }
    Box(
        modifier = modifier.drawWithCache {
            val highlight = Brush.verticalGradient(
                colorStops = *arrayOf(
                    0f to Color.Transparent,
                    0.24f to Color.White.copy(alpha = 0.10f),
                    0.50f to Color.White.copy(alpha = 0.42f),
                    0.76f to Color.White.copy(alpha = 0.10f),
                    1f to Color.Transparent,
                ),
                startY = 0f,
                endY = size.height,
            )
            // Reading the value here redraws each frame without recomposing.
            onDrawBehind {
                val progress = sweep.value
                if (progress in 0f..<1f) {
                    // Progress 0 puts the band one full height above, 0.5 centers it and values
                    // near 1 push it below, so it enters and leaves off the edges.
                    val sweepY = (progress * 2f - 1f) * size.height
                    translate(top = sweepY) {
                        drawRect(highlight)
                    }
                }
            }
        },
    )
}
