/*
 * Drives three full-screen transitions around a brand picker. The picker and the root are recorded
 * into graphics layers on every draw, optionally snapshotted to bitmaps, and painted over live
 * content while one shared 0-to-1 progress animates. rememberBrandSelectionReveal owns all state:
 * mode picks what the two draw modifiers paint, progress drives it, and the NONE check plus a
 * pending flag keep transitions from overlapping. A circle wipe reveals the root from the tapped
 * button, a modal dismiss slides the picker down over a frozen home frame, and a gradient cover
 * fades out after an install. Touches on the root are consumed while mode is not NONE.
 */
package com.telnovel.tesla.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Callers attach pickerModifier and rootModifier; the two flags reflect mode at the last
 * recomposition, and the three lambdas start the circle wipe, the dismiss and the install cover.
 */
internal data class BrandSelectionReveal(
  val pickerModifier: Modifier,
  val rootModifier: Modifier,
  val modalDismissInProgress: Boolean,
  val inProgress: Boolean,
  val begin: (Rect) -> Unit,
  val dismissPicker: (() -> Unit) -> Unit,
  val installFirstHome: (() -> Unit) -> Unit,
)

// Critically damped curve, normalized so that it ends exactly at 1.
internal val BrandModalDismissEasing = Easing { fraction ->
    val t = fraction.coerceIn(0f, 1f).toDouble()
    ((1.0 - (8.0 * t + 1.0) * exp(-8.0 * t)) / (1.0 - 9.0 * exp(-8.0))).toFloat()
}

/**
 * The remembered values below are shared by both draw modifiers and the coroutines launched from
 * the three lambdas.
 */
@Composable
internal fun rememberBrandSelectionReveal(): BrandSelectionReveal {
    // Both layers are re-recorded on every draw, so a capture or fallback draw uses the most
    // recently drawn frame.
    val brandLayer = rememberGraphicsLayer()
    val homeLayer = rememberGraphicsLayer()
    val scope = rememberCoroutineScope()
    // progress rests at 1f, and each transition snaps it to 0f before switching mode, so the new
    // mode's first frame draws its starting state.
    val progress = remember { Animatable(1f) }
    // A null bitmap makes drawBrandFrame draw the live layer instead, which also covers a failed
    // capture.
    var brandBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var homeBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    // Rect.Zero means no button bounds, and the circle then grows from the root's center.
    var buttonBounds by remember { mutableStateOf(Rect.Zero) }
    var mode by remember { mutableStateOf(BrandRootTransition.NONE) }
    var rootSize by remember { mutableStateOf(IntSize.Zero) }
    // Sampled at the start of each transition; when true, the circle wipe and the slide are
    // replaced by cross-fades.
    var reducedMotion by remember { mutableStateOf(false) }
    // Covers the gap before mode leaves NONE, while the capture is suspended, so a second call in
    // that gap is ignored.
    var brandSelectionPending by remember { mutableStateOf(false) }

    // Brand selection content; on dismiss it slides (or fades) away over the home frame.
    val brandModifier = Modifier.drawWithContent {
        // Drawing through the freshly recorded layer paints the picker once while keeping
        // brandLayer current for captures.
        brandLayer.record { this@drawWithContent.drawContent() }
        if (mode == BrandRootTransition.MODAL_DISMISS) {
            // The cover goes first so that any area the scaled home frame leaves uncovered shows
            // the gradient.
            drawBrandHomeCover()
            drawBrandFrame(homeBitmap, homeLayer)
            if (reducedMotion) {
                // Alpha is 1 - progress: at 0.25 the frame is at 0.75 alpha, and at 1
                // drawBrandFrame returns without drawing.
                drawBrandFrame(brandBitmap, brandLayer, 1f - progress.value)
            } else {
                // The offset is height times progress: on a 2000 px tall picker at 0.5 the frame
                // sits 1000 px lower, and at 1 it has fully left the bounds.
                translate(top = size.height * progress.value) {
                    drawBrandFrame(brandBitmap, brandLayer)
                }
            }
        } else {
            drawLayer(brandLayer)
        }
    }

    // rootSize feeds onInstall, which waits for a non-zero size before fading its cover.
    val rootModifier = Modifier.onSizeChanged { rootSize = it }.drawWithContent {
        homeLayer.record { this@drawWithContent.drawContent() }
        drawLayer(homeLayer)

        // Overlays are drawn after the live root, so they cover it.
        when (mode) {
            BrandRootTransition.TESLA_CIRCLE -> {
                if (reducedMotion) {
                    // With reduced motion, the picker snapshot fades out over the live root.
                    drawBrandFrame(brandBitmap, brandLayer, 1f - progress.value)
                } else {
                    val bounds = buttonBounds.takeIf { it != Rect.Zero }
                    val center = bounds?.center ?: Offset(size.width / 2f, size.height / 2f)
                    // The radius must reach the farthest corner, plus 2 dp, for the circle to
                    // clear the whole root at progress 1. For a 1000x2000 root and center (250,
                    // 500), the farthest corner is (1000, 2000), at about 1677 px.
                    val maxRadius = listOf(
                        hypot(center.x, center.y),
                        hypot(size.width - center.x, center.y),
                        hypot(center.x, size.height - center.y),
                        hypot(size.width - center.x, size.height - center.y)
                    ).max() + 2.dp.toPx()
                    val minRadius = 0.5.dp.toPx()
                    // Linear in progress: with min 1 and max 1677, progress 0.5 gives about 839.
                    val radius = minRadius + (maxRadius - minRadius) * progress.value

                    // Everything outside the growing circle keeps showing the brand frame.
                    val clip = Path().apply {
                        // Under even-odd filling, points inside the oval lie in both shapes and
                        // are excluded, so the clip keeps only the area outside the circle.
                        fillType = PathFillType.EvenOdd
                        addRect(Rect(Offset.Zero, size))
                        addOval(
                            Rect(
                                center.x - radius,
                                center.y - radius,
                                center.x + radius,
                                center.y + radius
                            )
                        )
                    }

                    // The canvas restore undoes the clip, and the draw-context size is put back as
                    // well, so later drawing in this scope sees the root size.
                    val savedSize = drawContext.size
                    drawContext.canvas.save()
                    try {
                        drawContext.transform.clipPath(clip, ClipOp.Intersect)
                        drawBrandFrame(brandBitmap, brandLayer)
                    } finally {
                        drawContext.canvas.restore()
                        drawContext.size = savedSize
                    }
                }
            }

            // The cover's alpha falls from 1 to 0 as progress rises.
            BrandRootTransition.FIRST_HOME_COVER -> drawBrandHomeCover(1f - progress.value)

            else -> Unit
        }
    }.pointerInput(mode) {
        // Swallow touches while a transition is running.
        if (mode != BrandRootTransition.NONE) {
            // Keyed on mode, so this block restarts on each mode change; under NONE it returns at
            // once and touches pass through. Otherwise each event is consumed in the Initial pass,
            // before descendants see it, until the next mode change cancels the loop.
            awaitPointerEventScope {
                while (true) {
                    awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                }
            }
        }
    }

    // Ignored while a transition runs or a capture is pending. The rect's center is used directly
    // in the root's draw space, so it has to be in those coordinates.
    val onBrandSelected: (Rect) -> Unit = { rect ->
        if (mode == BrandRootTransition.NONE && !brandSelectionPending) {
            brandSelectionPending = true
            buttonBounds = rect
            // areAnimatorsEnabled is false when the system animator duration scale is zero.
            reducedMotion = !ValueAnimator.areAnimatorsEnabled()
            // UNDISPATCHED runs the body at once on the caller's thread, up to the first
            // suspension inside the capture.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                brandBitmap = captureBrandFrame(brandLayer)
                // Snapping before setting mode makes the first wipe frame use the minimum radius.
                progress.snapTo(0f)
                mode = BrandRootTransition.TESLA_CIRCLE
                // Once mode is not NONE, the mode check alone blocks new calls.
                brandSelectionPending = false
                try {
                    // The finally block resets mode on completion or cancellation, so touches are
                    // never left blocked and the snapshot is released.
                    progress.animateTo(1f)
                } finally {
                    mode = BrandRootTransition.NONE
                    brandBitmap = null
                }
            }
        }
    }

    // onDismissed runs only after the slide completes normally; on cancellation it is skipped, but
    // mode is still reset.
    val onDismiss: (() -> Unit) -> Unit = { onDismissed ->
        if (mode == BrandRootTransition.NONE && !brandSelectionPending) {
            brandSelectionPending = true
            reducedMotion = !ValueAnimator.areAnimatorsEnabled()
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                brandBitmap = captureBrandFrame(brandLayer)
                // The home frame is frozen as well, so it stays still beneath the sliding picker.
                homeBitmap = captureBrandFrame(homeLayer)
                progress.snapTo(0f)
                mode = BrandRootTransition.MODAL_DISMISS
                brandSelectionPending = false
                try {
                    progress.animateTo(1f, tween(easing = BrandModalDismissEasing))
                    onDismissed()
                } finally {
                    mode = BrandRootTransition.NONE
                    brandBitmap = null
                    homeBitmap = null
                }
            }
        }
    }

    // Unlike the other two entry points, this one captures nothing and has no pending check.
    // install runs after mode becomes FIRST_HOME_COVER, so the opaque cover hides whatever it puts
    // on screen.
    val onInstall: (() -> Unit) -> Unit = { install ->
        if (mode == BrandRootTransition.NONE) {
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                progress.snapTo(0f)
                mode = BrandRootTransition.FIRST_HOME_COVER
                install()
                try {
                    // Wait until the root has been laid out before fading the cover away.
                    snapshotFlow { rootSize }.first { it != IntSize.Zero }
                    progress.animateTo(1f)
                } finally {
                    // Restores touch handling even if the wait or the fade is cancelled.
                    mode = BrandRootTransition.NONE
                }
            }
        }
    }

    return BrandSelectionReveal(
        brandModifier,
        rootModifier,
        mode == BrandRootTransition.MODAL_DISMISS,
        mode != BrandRootTransition.NONE,
        onBrandSelected,
        onDismiss,
        onInstall
    )
}

/**
 * Cancellation is rethrown so a cancelled caller still stops; any other exception yields null, and
 * callers then draw the live layer.
 */
internal suspend fun captureBrandFrame(layer: GraphicsLayer): ImageBitmap? = try {
    layer.toImageBitmap()
} catch (throwable: CancellationException) {
    throw throwable
} catch (throwable: Exception) {
    null
}

/**
 * saveLayer with a translucent Paint fades the whole frame as one unit rather than each drawn
 * element separately.
 */
private fun DrawScope.drawBrandFrame(
    frame: ImageBitmap?,
    fallbackLayer: GraphicsLayer,
    alpha: Float = 1f
) {
    if (alpha <= 0f) return
    drawContext.canvas.saveLayer(
        Rect(Offset.Zero, size),
        Paint().apply { this.alpha = alpha }
    )
    try {
        if (frame != null) {
            // Fits the frame inside the bounds: a 1080x2400 frame in 540x1000 gets min(0.5, 0.417)
            // = 0.417, which is about 450x1000, centered with 45 px on each side.
            val scale = min(size.width / frame.width, size.height / frame.height)
            withTransform({
                translate(
                    (size.width - frame.width * scale) / 2f,
                    (size.height - frame.height * scale) / 2f
                )
                scale(scale, scale, Offset.Zero)
            }) {
                drawImage(frame)
            }
        } else {
            drawLayer(fallbackLayer)
        }
    } finally {
        drawContext.canvas.restore()
    }
}

/**
 * Paints an opaque gradient backdrop with two soft glows, faded as one layer by alpha.
 */
private fun DrawScope.drawBrandHomeCover(alpha: Float = 1f) {
    if (alpha <= 0f) return
    // The square's side is twice the larger dimension, and it is centered: for a 1000x2000 root
    // the side is 4000, shifted by (-1500, -1000).
    val side = max(size.width, size.height) * 2f
    val glow = MaodouColors.otherVehicleBackdropGlow
    val brush = Brush.linearGradient(
        colors = listOf(
            MaodouColors.otherVehicleBackdropTop,
            MaodouColors.otherVehicleBackdropBottom
        ),
        start = Offset.Zero,
        end = Offset(side, side)
    )
    drawContext.canvas.saveLayer(
        Rect(Offset.Zero, size),
        Paint().apply { this.alpha = alpha }
    )
    try {
        withTransform({
            translate(
                (size.width - side) / 2f,
                (size.height - side) / 2f
            )
        }) {
            drawRect(brush = brush, size = Size(side, side))

            // Elliptical glow anchored at the lower-left corner.
            withTransform({
                translate(0f, side)
                // The unit circle below becomes an ellipse with radii 0.72 x side and side,
                // centered on the square's lower-left corner; its gradient runs from 0.85 to 0
                // glow alpha.
                scale(0.72f * side, side, Offset.Zero)
            }) {
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(glow.copy(alpha = 0.85f), glow.copy(alpha = 0f)),
                        center = Offset.Zero,
                        radius = 1f
                    ),
                    radius = 1f,
                    center = Offset.Zero
                )
            }

            // Elliptical glow anchored at the upper-right corner.
            withTransform({
                translate(side, 0f)
                // Same technique with radii 0.7 x side and side, centered on the square's
                // upper-right corner, fading from 0.65 alpha.
                scale(0.7f * side, side, Offset.Zero)
            }) {
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(glow.copy(alpha = 0.65f), glow.copy(alpha = 0f)),
                        center = Offset.Zero,
                        radius = 1f
                    ),
                    radius = 1f,
                    center = Offset.Zero
                )
            }
        }
    } finally {
        drawContext.canvas.restore()
    }
}

/**
 * Runs the install cover using state the caller passes in, so the caller's drawing must read mode
 * and progress. install sits inside try, so even if it throws, mode returns to NONE.
 */
internal suspend fun runBrandSelectionReveal(
    progress: Animatable<Float, AnimationVector1D>,
    install: () -> Unit,
    mode: MutableState<BrandRootTransition>,
    rootSize: MutableState<IntSize>,
) {
    progress.snapTo(0f)
    mode.value = BrandRootTransition.FIRST_HOME_COVER
    try {
        install()
        // Give the installed root up to 800 ms to report a measured size.
        withTimeoutOrNull(800L) {
            // Both dimensions must be positive. On timeout, withTimeoutOrNull returns null and the
            // fade starts anyway.
            snapshotFlow { rootSize.value }.first { it.width > 0 && it.height > 0 }
        }
        // Each call suspends until the next frame, so the cover stays fully opaque for two more
        // frames before the fade starts.
        withFrameNanos { }
        withFrameNanos { }
        // A 200 ms ease-in-out cubic fade of the cover.
        progress.animateTo(1f, tween(durationMillis = 200, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)))
    } finally {
        mode.value = BrandRootTransition.NONE
    }
}
