/*
 * Draws a 64-unit sketch face that periodically blinks its left eye. A lifecycle-bound coroutine
 * drives the shared eyeOpen Animatable, and the Canvas reads it on each frame to size the eye,
 * tilt the face and lift one end of the smile. Drawing happens inside a saved canvas state that
 * the finally block always restores.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

/** Progress mascot for AI wrap; blinks only while the lifecycle is at least STARTED. */
@Composable
fun AiWrapProgressMascot(modifier: Modifier = Modifier, centerArtwork: Boolean = false) {
    // Openness value: 1 is open, it dips to 0.12 during a blink, and briefly overshoots to 1.12 on
    // reopening.
    val eyeOpen = remember { Animatable(1f) }
    val smilePath = remember { Path() }
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        val durationScale = coroutineContext[MotionDurationScale]
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                // Snapping back to open keeps a blink that was cancelled midway, when the
                // lifecycle dropped below STARTED, from leaving the eye stuck half shut.
                eyeOpen.snapTo(1f)
                // A scale factor of zero or less means animations are turned off, so the loop
                // suspends until it becomes positive.
                if (durationScale != null && durationScale.scaleFactor <= 0f) {
                    snapshotFlow { durationScale.scaleFactor }.first { it > 0f }
                }
                delay(1500)
                // One full cycle takes 1500+95+65+170+120+2300 = 4250 ms.
                eyeOpen.animateTo(0.12f, tween(95, easing = FastOutSlowInEasing))
                delay(65)
                eyeOpen.animateTo(1.12f, tween(170, easing = FastOutSlowInEasing))
                eyeOpen.animateTo(1f, tween(120, easing = FastOutSlowInEasing))
                delay(2300)
            }
        }
    }
    Canvas(modifier.size(64.dp)) {
        val openness = eyeOpen.value
        // The clamp removes the overshoot, so 1.12 gives closed 0 and no tilt, while 0.12 gives
        // closed 0.88.
        val blink = openness.coerceIn(0f, 1f)
        val closed = 1f - blink
        val sketch = MaodouColors.primaryText
        val rotationCenter = if (centerArtwork) Offset(32.4f, 33.2f) else Offset(32f, 32f)
        val artworkYOffset = if (centerArtwork) 2.dp.toPx() else 0f
        val drawScope = this
        val canvas = drawScope.drawContext.canvas
        val density = drawScope.drawContext.size
        canvas.save()
        try {
            drawScope.drawContext.transform.apply {
                translate(left = 0f, top = artworkYOffset)
                // Maps the 64x64 artwork coordinates onto the actual canvas size.
                scale(size.width / 64f, size.height / 64f, Offset.Zero)
                translate(32f - rotationCenter.x, 32f - rotationCenter.y)
                // Tilt slightly as the eye closes.
                rotate(degrees = -4f * closed, pivot = rotationCenter)
                // This uses the unclamped openness, so the overshoot draws an 8.512-tall eye
                // centred on y=22.
                val eyeHeight = 7.6f * openness
                drawScope.drawOval(sketch, Offset(15.2f, 22f - eyeHeight / 2f), Size(7.6f, eyeHeight))
                // The right eye stays fixed, so only the left eye blinks.
                drawScope.drawCircle(sketch, radius = 3.8f, center = Offset(43f, 22f))
                // The remembered path is reused on every frame, and reset clears the previous
                // frame's segments first.
                smilePath.reset()
                smilePath.moveTo(13f, 35f)
                // Open downward so the mascot reads as a smile, not a frown.
                smilePath.cubicTo(22f, 47f, 41f, 47f, 51f, 33f - closed)
                drawScope.drawPath(
                    path = smilePath,
                    color = sketch,
                    style = Stroke(width = 3.6f, cap = StrokeCap.Round),
                )
            }
        } finally {
            canvas.restore()
            // Puts back the draw size captured before the transforms were applied.
            drawScope.drawContext.size = density
        }
    }
}
