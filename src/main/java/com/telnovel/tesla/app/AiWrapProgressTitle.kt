/*
 * Draws a centered title whose glyphs carry a moving diagonal highlight band. An Animatable going
 * from 0 to 1 sets the band's position, and a lifecycle-bound coroutine loops that animation. The
 * draw lambda reads the value each frame, so the animation only triggers redraws, not
 * recomposition.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

/**
 * AI 处理中的过渡标题：SrcIn 扫光，基色 = [MaodouColors.primaryText] @0.65α，
 * 中段提亮到 [MaodouColors.lightBackground]。
 */
@Composable
fun AiWrapProgressTitle(text: String) {
    val shimmer = remember { Animatable(0f) }
    // 扫光只在生命周期处于 STARTED 时循环：每轮 snap 归零 → 1500ms 线性扫过 → 停 850ms。
    // 系统动画缩放为 0 时先等 scaleFactor > 0 再开扫。
    val owner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Keyed on the owner, so a new lifecycle owner cancels this loop and starts a fresh one.
    // repeatOnLifecycle cancels the block below STARTED and reruns it from the top on return,
    // which is why the block snaps back to 0 first.
    LaunchedEffect(owner) {
        // The scale can be absent from the context; null skips the wait for a positive scale.
        val ms = coroutineContext[androidx.compose.ui.MotionDurationScale]
        owner.lifecycle.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
            if (!isActive) return@repeatOnLifecycle
            shimmer.snapTo(0f)
            if (ms != null && ms.scaleFactor <= 0f) {
                androidx.compose.runtime.snapshotFlow { ms.scaleFactor }.first { it > 0f }
            }
            // Each cycle takes 1500 ms of sweep plus 850 ms of rest, 2350 ms in total, at normal
            // animation scale.
            while (true) {
                shimmer.animateTo(1f, tween(1500, easing = LinearEasing))
                kotlinx.coroutines.delay(850)
                if (!isActive) break
                shimmer.snapTo(0f)
                if (ms != null && ms.scaleFactor <= 0f) {
                    androidx.compose.runtime.snapshotFlow { ms.scaleFactor }.first { it > 0f }
                }
            }
        }
    }
    MaodouText(
        text = text,
        modifier = Modifier
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .drawWithContent {
                // The glyphs must be drawn first because SrcIn keeps the gradient only where these
                // pixels already exist.
                drawContent() // 先画字形
                val w = size.width
                val sweep = w * 0.55f
                // 扫光带起点从 -w*0.55 移到 w
                val x = -sweep + (w + sweep) * shimmer.value
                // 两端 = 基色，中段提亮到 .lightBackground
                val base = MaodouColors.primaryText.copy(alpha = 0.65f)
                // The Offscreen layer keeps SrcIn blending inside this text's own pixels rather
                // than with what lies behind it.
                drawRect(
                    brush = Brush.linearGradient(
                        colorStops = arrayOf(
                            0.0f to base,
                            0.5f to MaodouColors.lightBackground,
                            1.0f to base
                        ),
                        start = Offset(x, 0f),
                        end = Offset(x + sweep, size.height * 0.5f)
                    ),
                    blendMode = BlendMode.SrcIn // 扫光只认这个字的形，不扫空白底
                )
            },
        color = MaodouColors.primaryText,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )
}
