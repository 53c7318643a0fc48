/*
 * Plays a one-time tap cue over the home vehicle once the host is resumed, focused and laid out
 * with a non-zero size. After a short wait it drives one Animatable from 0 to 2330, and every
 * visual is worked out from that single value. The hand fades in, moves along a curve toward the
 * center and shrinks twice as it presses, while the Canvas draws an expanding ring after each
 * press. The store is checked before each run and marked from the draw pass once the hand is
 * visibly drawn. A resize, lost focus or pause cancels the run and clears the overlay.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.R
import kotlinx.coroutines.delay

/**
 * The wait after the stage becomes eligible; the conditions are checked again after it.
 */
private const val TapHintDelayMillis = 650L
/**
 * These constants are points on one timeline in milliseconds, and progress runs from 0 to this
 * total.
 */
private const val CueDurationMillis: Int = 2330
private const val FirstPressMillis = 910f
private const val FirstRippleMillis = 720f
private const val SecondPressMillis = 1210f
private const val SecondRippleMillis = 1390f

/**
 * Each ripple starts 180 ms after its press: 910 + (1390 − 1210) = 1090, and the second starts at
 * 1390. Each ripple lasts 720 ms, so they end at 1810 and 2110.
 */
private val RippleStartMillis = floatArrayOf(
    FirstPressMillis + (SecondRippleMillis - SecondPressMillis),
    SecondRippleMillis,
)

/** 首页车身首次使用提示：手势移入后连续点按两次，并在每次点按时显示扩散涟漪。 */
@Composable
internal fun HomeVehicleTapHint(
    store: HomeVehicleTapHintStore,
    modifier: Modifier = Modifier,
) {
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val rootView = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Holds the elapsed time of the cue in milliseconds, not a 0..1 fraction.
    val progress = remember { Animatable(0f) }
    var stageSize by remember { mutableStateOf(IntSize.Zero) }
    // The size that the current run was started for; Zero means no run is showing.
    var scheduledStageSize by remember { mutableStateOf(IntSize.Zero) }
    var reducedMotion by remember { mutableStateOf(false) }

    // A change in focus or size restarts the effect and cancels any running cue, and the finally
    // block below then clears scheduledStageSize.
    LaunchedEffect(store, lifecycle, windowFocused, stageSize) {
        val scheduledSize = stageSize
        if (!windowFocused || scheduledSize.width <= 0 || scheduledSize.height <= 0) return@LaunchedEffect
        // The block is cancelled below RESUMED and runs again on resume, so a paused cue starts
        // over from zero.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (store.hasSeen()) return@repeatOnLifecycle
            delay(TapHintDelayMillis)
            // If the size changed during the delay, or the view is hidden or unfocused, this run
            // is skipped.
            if (store.hasSeen() || stageSize != scheduledSize || !rootView.isShown || !rootView.hasWindowFocus()) return@repeatOnLifecycle
            progress.snapTo(0f)
            // A scale factor of 0 means animations are off, so the hand stays still in its end
            // pose for 1400 ms.
            reducedMotion = coroutineContext[MotionDurationScale]?.scaleFactor == 0f
            scheduledStageSize = scheduledSize
            try {
                if (!reducedMotion) {
                    progress.animateTo(
                        targetValue = CueDurationMillis.toFloat(),
                        animationSpec = tween(CueDurationMillis, easing = LinearEasing),
                    )
                } else delay(1400L)
            } finally { scheduledStageSize = IntSize.Zero }
        }
    }

    Box(modifier.onSizeChanged { stageSize = it }, contentAlignment = Alignment.TopStart) {
        // Nothing is shown unless a run matches the current size, so a resize during a run hides
        // the cue.
        if (!windowFocused || scheduledStageSize != stageSize || scheduledStageSize == IntSize.Zero) return@Box
        Canvas(Modifier.fillMaxSize()) {
            if (reducedMotion) return@Canvas
            RippleStartMillis.forEach { start ->
                val elapsed = progress.value - start
                // For example, at progress 1450 the first ripple has elapsed 360 ms, so
                // rippleProgress is 0.5 and alpha is 0.18.
                if (elapsed < 0f || elapsed >= FirstRippleMillis) return@forEach
                val rippleProgress = elapsed / FirstRippleMillis
                drawCircle(
                    color = Color.White.copy(alpha = (1f - rippleProgress) * 0.36f),
                    radius = 12.dp.toPx() + size.minDimension * 0.32f * rippleProgress,
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        }
        val hand = painterResource(R.drawable.theme_swipe_hand)
        Image(
            painter = hand,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
                .size(120.dp)
                .graphicsLayer {
                    val time = progress.value
                    alpha = if (reducedMotion) 1f else handAlpha(time)
                    // Maps 105..735 ms to 0..1, so the hand moves only after it has faded in and
                    // has settled before the press at 910.
                    val travel = if (reducedMotion) 1f else ((time - 105f) / 630f).coerceIn(0f, 1f)
                    // These offsets are relative to the centered image: the hand starts near the
                    // top-right and ends 12dp right of and 20dp below the center.
                    val startX = stageSize.width / 2f - 24.dp.toPx()
                    val startY = 22.dp.toPx() - stageSize.height / 2f
                    val startOffset = 22.dp.toPx()
                    val endX = 12.dp.toPx()
                    val endY = 20.dp.toPx()
                    // At travel 0 this gives startX and at travel 1 it gives endX; the control
                    // points bend the path between them.
                    translationX = handCurve(startX, startX - 10.dp.toPx(), (endX - startX) * 0.42f + startX - 28.dp.toPx(), endX, travel)
                    translationY = handCurve(startY, startOffset + startY, (endY - startY) * 0.42f + startY + 38.dp.toPx(), endY, travel)
                    scaleX = if (reducedMotion) 1f else handPressScale(time)
                    scaleY = scaleX
                }
                .drawWithContent {
                    drawContent()
                    // This check runs on every qualifying draw, so recordSeen can be called many
                    // times in one run.
                    if ((reducedMotion || handAlpha(progress.value) > 0f) && scheduledStageSize == stageSize && rootView.isShown && rootView.hasWindowFocus() && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) store.recordSeen()
                },
        )
    }
}

/**
 * Fades in over 0..105 ms and out over the last 180 ms; for example, time 2240 gives (2330 − 2240)
 * / 180 = 0.5.
 */
private fun handAlpha(time: Float): Float = ((time / 105f).coerceIn(0f, 1f) * ((CueDurationMillis - time) / 180f).coerceIn(0f, 1f))

/**
 * Cubic Bezier for one axis in Bernstein form.
 */
private fun handCurve(start: Float, startControl: Float, endControl: Float, end: Float, progress: Float): Float {
    val inverse = 1f - progress
    return start * inverse * inverse * inverse + startControl * 3f * inverse * inverse * progress + endControl * 3f * inverse * progress * progress + end * progress * progress * progress
}

private fun handPressScale(time: Float): Float {
    // Before 1210 the first press is timed, and from 1210 on the second.
    val down = if (time >= SecondPressMillis) SecondPressMillis else FirstPressMillis
    val t = time - down
    // Presses down over 150 ms and releases over 130 ms. For example, time 985 gives t = 75, press
    // 0.5 and scale 0.95, and a negative t gives scale 1.
    val press = (t / 150f).coerceIn(0f, 1f) - ((t - 150f) / 130f).coerceIn(0f, 1f)
    return 1f - press * 0.10f
}
