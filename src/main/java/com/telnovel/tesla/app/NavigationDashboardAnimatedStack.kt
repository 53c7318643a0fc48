/*
 * Animates a vertical stack of dashboard frames, moving each frame's top offset, height and
 * opacity toward the target values in the given frames list. A launched effect drives one
 * remembered animated frame per entry, either tweening or snapping its values. The custom layout
 * then reads those animated values on each pass to size and position every child. Children are
 * matched to frames by index over NavigationDashboardStackItem.entries, so both lists must line
 * up.
 */
package com.telnovel.tesla.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Duration in milliseconds of every tween that the stack runs.
 */
const val NavigationDashboardStackAnimationMillis = 250
/**
 * Standard ease-in-out cubic curve, so motion is slow at both ends.
 */
internal val NavigationDashboardStackEasing =
    CubicBezierEasing(a = 0.42f, b = 0f, c = 0.58f, d = 1f)

@Composable
internal fun NavigationDashboardAnimatedStack(

    frames: List<NavigationDashboardStackFrame>,
    active: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable (NavigationDashboardStackItem, Modifier) -> Unit
) {
    // Collecting the lifecycle as state recomposes the stack when it leaves or enters RESUMED,
    // which re-keys the effect below.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // Animations run only while the stack is active, the host is resumed and the system animator
    // duration scale is not zero; otherwise every value jumps straight to its target.
    val animationsEnabled = active &&
        lifecycleState.isAtLeast(Lifecycle.State.RESUMED) &&
        ValueAnimator.areAnimatorsEnabled()
    // Not keyed on frames, so the list is built once from the first frames and must keep the same
    // count and order afterwards.
    val animatedFrames = remember {
        frames.map(::NavigationDashboardAnimatedFrame)
    }
    // A change to either key cancels running animations, and new ones start from the current
    // animated values, so an interrupted transition continues smoothly.
    LaunchedEffect(frames, animationsEnabled) {
        // Top, height and alpha of every frame animate concurrently in their own child coroutines.
        coroutineScope {
            frames.forEachIndexed { index, frame ->
                val animated = animatedFrames[index]
                listOf(
                    animated.top to frame.top,
                    animated.height to frame.height,
                    animated.alpha to if (frame.visible) 1f else 0f
                ).forEach { (animatable, target) ->
                    launch {
                        if (!animationsEnabled) {
                            animatable.snapTo(target)
                        } else if (animatable.value != target) {
                            animatable.animateTo(
                                targetValue = target,
                                animationSpec = tween(
                                    durationMillis = NavigationDashboardStackAnimationMillis,
                                    easing = NavigationDashboardStackEasing
                                )
                            )
                        }
                    }
                }
            }
        }
    }
    Layout(
        modifier = modifier,
        content = {
            NavigationDashboardStackItem.entries.forEachIndexed { index, item ->
                val animated = animatedFrames[index]
                Box(
                    modifier = Modifier
                        .graphicsLayer {
                            alpha = animated.alpha.value
                            // Applies alpha to each draw call without an offscreen buffer.
                            compositingStrategy = CompositingStrategy.ModulateAlpha
                        }
                        .then(
                            // Hidden frames are removed from the semantics tree
                            if (frames[index].visible) {
                                Modifier
                            } else {
                                Modifier.clearAndSetSemantics {}
                            }
                        )
                ) {
                    // Keep composing a hidden frame until its collapse animation finishes
                    if (frames[index].visible || animated.height.value > 0f) {
                        content(item, Modifier.fillMaxSize())
                    }
                }
            }
        }
    ) { measurables, constraints ->
        val width = constraints.maxWidth
        // Each child gets the full width and its animated height in pixels; a height of 48 at
        // density 2.5 becomes exactly 120 px, and negative values are clamped to 0.
        val placeables = measurables.mapIndexed { index, measurable ->
            measurable.measure(
                Constraints.fixed(
                    width = width,
                    height = (animatedFrames[index].height.value * density)
                        .roundToInt()
                        .coerceAtLeast(0)
                )
            )
        }
        // The stack always reports the incoming maximum width and height, whatever the frames'
        // total height.
        layout(width, constraints.maxHeight) {
            // Tops are converted to pixels the same way but are not clamped, so a negative top
            // places a frame above the stack.
            placeables.forEachIndexed { index, placeable ->
                placeable.placeRelative(
                    x = 0,
                    y = (animatedFrames[index].top.value * density).roundToInt()
                )
            }
        }
    }
}
