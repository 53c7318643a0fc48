/*
 * Draws an animated mesh-gradient background clipped to a given shape. A frame loop tied to the
 * lifecycle advances a shared time value. On API 33 and later, a runtime shader built from a raw
 * resource reads that time at draw time; otherwise, or if the shader fails to build, a Canvas of
 * drifting radial gradients reads it. Both paths end with a centred shade in the membership
 * background colour.
 */
package com.telnovel.tesla.app

import android.graphics.RuntimeShader
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

@Composable
fun AiWrapMeshBackground(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(15.dp),
) {
    // Read only inside Canvas draw lambdas, so each tick invalidates drawing rather than
    // recomposing.
    val time = remember { mutableFloatStateOf(0f) }
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(lifecycleOwner) {
        val motionDurationScale = coroutineContext[MotionDurationScale]
        // The loop is cancelled below STARTED and restarts on return with lastFrameTimeNanos at 0,
        // so time spent in the background is never added.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            var lastFrameTimeNanos = 0L
            while (isActive) {
                // Pause while animations are disabled, then restart timing from the next frame.
                if (motionDurationScale != null && motionDurationScale.scaleFactor <= 0f) {
                    // Suspends until the scale turns positive; resetting the timestamp afterwards
                    // keeps the paused span out of the delta.
                    snapshotFlow { motionDurationScale.scaleFactor }.first { it > 0f }
                    lastFrameTimeNanos = 0L
                }
                withFrameNanos { frameTimeNanos ->
                    if (lastFrameTimeNanos != 0L) {
                        // A stalled 200 ms frame is capped at 0.05 s, advancing time by only 0.05
                        // × 0.65 = 0.0325.
                        val deltaSeconds = ((frameTimeNanos - lastFrameTimeNanos) / 1_000_000_000f)
                            .coerceAtMost(0.05f)
                        // Dividing by the duration scale makes a scale of 0.5 run twice as fast;
                        // the 0.01 floor keeps the divisor above zero. A 16 ms frame at scale 1
                        // adds 0.0104.
                        time.floatValue += deltaSeconds * AiWrapMeshAnimationSpeed /
                            (motionDurationScale?.scaleFactor ?: 1f).coerceAtLeast(0.01f)
                    }
                    lastFrameTimeNanos = frameTimeNanos
                }
            }
        }
    }

    // Padding comes before the clip, so the clipped area is inset by 1dp.
    val adaptiveModifier = modifier
        .padding(1.dp)
        .clip(shape)

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        AiWrapMeshShader(time, adaptiveModifier)
    } else {
        AiWrapMeshFallback(time, adaptiveModifier)
    }
}

@RequiresApi(android.os.Build.VERSION_CODES.TIRAMISU)
@Composable
private fun AiWrapMeshShader(time: State<Float>, modifier: Modifier) {
    val context = LocalContext.current
    // Built once per context; a missing resource or a shader that fails to compile is logged, and
    // the result becomes null.
    val shader = remember(context) {
        runCatching {
            val source = context.resources.openRawResource(R.raw.ai_wrap_mesh_gradient)
                .bufferedReader()
                .use { it.readText() }
            RuntimeShader(source).also { shader ->
                val colors = aiWrapMeshPalette()
                // Ten RGBA slots; the five-colour palette fills the first 20 floats and leaves the
                // rest zero, with u_colorsCount carrying the number used.
                val raw = FloatArray(40)
                colors.forEachIndexed { index, color ->
                    raw[index * 4] = color.red
                    raw[index * 4 + 1] = color.green
                    raw[index * 4 + 2] = color.blue
                    raw[index * 4 + 3] = color.alpha
                }
                shader.setFloatUniform("u_colors", raw)
                shader.setFloatUniform("u_colorsCount", colors.size.toFloat())
                shader.setFloatUniform("u_scale", 1.00f)
                shader.setFloatUniform("u_distortion", 0.85f)
                shader.setFloatUniform("u_swirl", 0.40f)
                shader.setFloatUniform("u_grainMixer", 0f)
                shader.setFloatUniform("u_grainOverlay", 0.025f)
            }
        }.onFailure { throwable ->
            Log.w("AiWrapMesh", "Runtime shader unavailable; using Canvas gradient", throwable)
        }.getOrNull()
    }

    if (shader == null) {
        AiWrapMeshFallback(time, modifier)
        return
    }

    val shaderBrush = remember(shader) { ShaderBrush(shader) }
    Canvas(modifier) {
        // The remembered shader is mutated in place on every draw, so the brush built from it
        // never needs rebuilding.
        shader.setFloatUniform("u_resolution", size.width, size.height)
        shader.setFloatUniform("u_time", time.value)
        drawRect(shaderBrush)
        drawAiWrapMeshTextShade(this)
    }
}

@Composable
private fun AiWrapMeshFallback(time: State<Float>, modifier: Modifier) {
    val colors = remember { aiWrapMeshPalette() }
    Canvas(modifier) {
        drawRect(color = colors.first())
        // The phase moves at half the rate of time.
        val phase = (time.value + 41.5f) * 0.5f
        colors.forEachIndexed { index, color ->
            val x = size.width * (0.5f + sin(phase * (0.6f + index / 3f % 1f * 0.9f) + index * 0.37f) * 0.5f)
            val y = size.height * (0.5f - cos(phase * (0.8f + (index + 1) / 4f % 1f) + index * 0.37f * 1.5f) * 0.5f)
            drawRect(
                brush = Brush.radialGradient(
                    0f to color.copy(alpha = 0.72f),
                    1f to color.copy(alpha = 0f),
                    center = Offset(x, y),
                    radius = size.minDimension * 0.70f,
                ),
            )
        }
        drawAiWrapMeshTextShade(this)
    }
}

/**
 * Five theme colours, each at alpha 0.88.
 */
private fun aiWrapMeshPalette(): List<Color> = listOf(
    MaodouColors.aiWrapMeshNavy,
    MaodouColors.aiWrapMeshBlue,
    MaodouColors.aiWrapMeshViolet,
    MaodouColors.aiWrapMeshCyan,
    MaodouColors.aiWrapMeshRose,
).map { it.copy(alpha = 0.88f) }

private const val AiWrapMeshAnimationSpeed = 0.65f

/**
 * Fades from one-third alpha at the centre to clear at 0.48 of the shorter side.
 */
private fun drawAiWrapMeshTextShade(drawScope: DrawScope) {
    drawScope.drawRect(
        brush = Brush.radialGradient(
            0f to MaodouColors.membershipBackground.copy(alpha = 1f / 3f),
            1f to MaodouColors.membershipBackground.copy(alpha = 0f),
            center = drawScope.center,
            radius = drawScope.size.minDimension * 0.48f,
        ),
    )
}
