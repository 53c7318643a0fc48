/*
 * Shows a card with the total distance driven: the kilometre value is converted for the chosen
 * unit, counts up, and may reveal a milestone badge with a haptic tick and a burst of fireworks.
 * Motion runs only while the lifecycle is at least RESUMED, the card is not in preview, and system
 * animators are enabled. Otherwise every progress value snaps straight to its final state. Three
 * Animatables carry the count-up, the badge reveal and the fireworks timing; the launched effects
 * drive them and the drawing code reads them each frame. MileageEdgeGlow and MileageFireworks are
 * Canvas overlays stretched over the card with matchParentSize.
 */
package com.telnovel.tesla.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun TripTotalMileageCard(
    kilometers: Double?,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier,
) {
    // NaN, infinite and negative inputs become null here, just like a null input, before any
    // helper sees them.
    val safeKilometers = kilometers?.takeIf { it.isFinite() && it >= 0 }
    val targetDisplayValue = tripConvertedValue(safeKilometers, speedUnit)
    val milestoneLevel = tripMileageBadgeLevel(safeKilometers)
    val milestoneText = tripMileageMilestoneText(safeKilometers)
    val inspecting = LocalInspectionMode.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner so a new owner recomputes the starting state instead of keeping
    // the old owner's flag.
    var canPlayMotion by remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Every lifecycle event re-reads the current state, so the flag turns off on pause and back on
    // on resume. Removing the observer on dispose stops a departed composition from still being
    // updated.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            canPlayMotion = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // areAnimatorsEnabled is false when the system animator duration scale is zero, which honours
    // the device's reduce-motion setting.
    val playMotion = canPlayMotion && !inspecting && ValueAnimator.areAnimatorsEnabled()
    // Not keyed on the value, so once the count-up reaches 1 a later change of target shows at
    // once without counting again. Only a null target, which snaps it back to 0, re-arms the
    // count-up.
    val countProgress = remember { Animatable(if (inspecting) 1f else 0f) }
    // Keyed on the milestone level, so reaching a new level creates fresh Animatables and replays
    // the reveal. Fireworks start at 1, which means finished and hidden.
    val badgeProgress = remember(milestoneLevel) { Animatable(if (inspecting) 1f else 0f) }
    val fireworksProgress = remember(milestoneLevel) { Animatable(1f) }
    val haptic = LocalHapticFeedback.current

    // With no value, progress resets to 0. Without motion it jumps to 1. With motion it counts up
    // only if it has not already finished.
    LaunchedEffect(targetDisplayValue, playMotion) {
        if (targetDisplayValue == null) {
            countProgress.snapTo(0f)
        } else if (!playMotion) {
            countProgress.snapTo(1f)
        } else if (countProgress.value < 1f) {
            countProgress.animateTo(1f, animationSpec = tween(850, easing = MileageCountEasing))
        }
    }
    // The tick and both animations fire only while the badge is unrevealed. The two launches run
    // together, and the fireworks restart from 0 for a linear 5.6 seconds. Any other case snaps
    // the badge fully visible and hides the fireworks.
    LaunchedEffect(milestoneLevel, playMotion) {
        if (milestoneLevel != null && playMotion) {
            if (badgeProgress.value < 1f) {
                haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                launch { badgeProgress.animateTo(1f, animationSpec = tween(720, easing = EaseOutBack)) }
                launch {
                    fireworksProgress.snapTo(0f)
                    fireworksProgress.animateTo(1f, animationSpec = tween(5_600, easing = LinearEasing))
                }
            }
        } else {
            badgeProgress.snapTo(1f)
            fireworksProgress.snapTo(1f)
        }
    }

    // The sweeping edge only animates while motion is allowed; otherwise it rests in the middle.
    val animatedEdgeSweep = if (playMotion) {
        val edgeTransition = rememberInfiniteTransition(label = "mileage edge")
        val edgeSweep by edgeTransition.animateFloat(
            initialValue = -0.2f,
            targetValue = 0.88f,
            animationSpec = infiniteRepeatable(
                animation = tween(2_800, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "mileage edge sweep",
        )
        edgeSweep
    } else {
        0.5f
    }
    val unit = tripDistanceUnit(speedUnit)
    // The value shown is the target times the eased progress. For example, a target of 5.0 at
    // progress 0.5 shows "2.5", and 123456.7 at progress 1 shows "123457". The number of decimals
    // is chosen from the target, not the animated value, so it stays fixed during the count-up.
    val valueText = targetDisplayValue?.let { converted ->
        val eased = countProgress.value
        val value = converted * eased
        val pattern = if (converted < 10) "%.1f" else "%.0f"
        String.format(Locale.getDefault(), pattern, value)
    } ?: "--"

    val cardShape = RoundedCornerShape(16.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 520.dp)
            .maodouGlassCard(cardShape)
            .clearAndSetSemantics {
                // Screen readers get the final figure from tripDisplayNumber rather than the
                // animating text. clearAndSetSemantics replaces the semantics of every child with
                // this single description.
                contentDescription = "车机总里程 ${targetDisplayValue?.let(::tripDisplayNumber) ?: "--"} $unit。$milestoneText"
            },
        contentAlignment = Alignment.Center,
    ) {
        // The offset moves the drawn content 12dp down without changing how the column is
        // measured.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 24.dp)
                .offset(y = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MaodouText(
                text = "车机总里程",
                color = MaodouColors.lightBackground.copy(alpha = 0.58f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 17.sp,
            )
            // The milestone line appears only when there is text. It shrinks in 0.5sp steps from
            // 16sp down to 11sp to fit on one line.
            if (milestoneText.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                MaodouText(
                    text = milestoneText,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaodouColors.lightBackground.copy(alpha = 0.86f),
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 11.sp,
                        maxFontSize = 16.sp,
                        stepSize = 0.5.sp,
                    ),
                    fontSize = 16.sp,
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(22.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // A weight with fill = false lets a long number shrink its slot and leave room for
                // the unit. Tabular figures ("tnum") keep each digit the same width, so the number
                // does not jitter while counting.
                MaodouText(
                    text = valueText,
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .alignByBaseline(),
                    color = MaodouColors.lightBackground.copy(alpha = 0.96f),
                    fontSize = 80.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = MaodouFonts.numeric,
                    lineHeight = 95.sp,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 44.sp,
                        maxFontSize = 80.sp,
                        stepSize = 1.sp,
                    ),
                    style = LocalTextStyle.current.copy(
                        fontFeatureSettings = "tnum",
                        letterSpacing = 0.sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
                Spacer(Modifier.width(7.dp))
                MaodouText(
                    text = unit,
                    modifier = Modifier.alignByBaseline(),
                    color = MaodouColors.lightBackground.copy(alpha = 0.80f),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = MaodouFonts.numeric,
                )
            }
            if (milestoneLevel != null) {
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .size(250.dp)
                        .graphicsLayer {
                            // Scale grows from 0.78 to 1.0 while the badge rises from 18dp below.
                            // At progress 0.5 that gives scale 0.89 and a 9dp offset. EaseOutBack
                            // overshoots past 1, so the badge briefly scales above full size.
                            val engraveScale = 0.78f + badgeProgress.value * 0.22f
                            scaleX = engraveScale
                            scaleY = engraveScale
                            translationY = 18.dp.toPx() * (1f - badgeProgress.value)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    val badge = painterResource(mileageBadgeResource(milestoneLevel))
                    // A blurred copy fades out as the sharp copy fades in, and it is dropped once
                    // the reveal finishes.
                    if (badgeProgress.value < 1f) {
                        Image(
                            painter = badge,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .blur(18.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
                                .graphicsLayer {
                                    // At progress 0 the blurred copy has alpha 0.96. The coercion
                                    // keeps it at 0 while the easing overshoots past 1.
                                    alpha = ((1f - badgeProgress.value) * 0.96f).coerceIn(0f, 1f)
                                },
                        )
                    }
                    Image(
                        painter = badge,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer { alpha = badgeProgress.value.coerceIn(0f, 1f) },
                    )
                }
            }
        }

        // Drawn after the column, so the glow and the fireworks paint on top of the text and the
        // badge.
        MileageEdgeGlow(
            position = animatedEdgeSweep,
            modifier = Modifier.matchParentSize(),
        )
        // The fireworks layer exists only while its progress is below 1, so it costs nothing once
        // the burst ends.
        if (milestoneLevel != null && fireworksProgress.value < 1f) {
            MileageFireworks(
                progress = fireworksProgress.value,
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}

/**
 * Levels 1 to 8 map to their own drawables. Every other value, including 0, negatives and anything
 * above 8, falls back to the level 9 badge.
 */
private fun mileageBadgeResource(level: Int): Int = when (level) {
    1 -> R.drawable.mileage_badge_level_1
    2 -> R.drawable.mileage_badge_level_2
    3 -> R.drawable.mileage_badge_level_3
    4 -> R.drawable.mileage_badge_level_4
    5 -> R.drawable.mileage_badge_level_5
    6 -> R.drawable.mileage_badge_level_6
    7 -> R.drawable.mileage_badge_level_7
    8 -> R.drawable.mileage_badge_level_8
    else -> R.drawable.mileage_badge_level_9
}

// Cubic ease-out for the mileage count-up.
private val MileageCountEasing = Easing { value ->
    1f - (1f - value).let { it * it * it }
}

@Composable
private fun MileageEdgeGlow(
    position: Float,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        val inset = 1.dp.toPx()
        // The gradient runs diagonally from (position - 0.5) to (position + 0.5) times the canvas
        // size, so its bright 0.5 stop sits at position times the size. At 0.5 the highlight is at
        // the centre; at -0.2 it sits beyond the top-left corner.
        val brush = Brush.linearGradient(
            0f to MaodouColors.mintAccent.copy(alpha = 0f),
            0.42f to MaodouColors.mintAccent.copy(alpha = 0.16f),
            0.50f to MaodouColors.lightBackground.copy(alpha = 0.83f),
            0.58f to MaodouColors.greenAccent.copy(alpha = 0.22f),
            1f to MaodouColors.mintAccent.copy(alpha = 0f),
            start = Offset(size.width * (position - 0.5f), size.height * (position - 0.5f)),
            end = Offset(size.width * (position + 0.5f), size.height * (position + 0.5f)),
        )
        // A 1dp inset under a 2dp stroke keeps the outer edge of the line inside the canvas. The
        // 15dp radius follows the card's 16dp corner, pulled in by the inset.
        drawRoundRect(
            brush = brush,
            topLeft = Offset(inset, inset),
            size = Size(size.width - inset * 2f, size.height - inset * 2f),
            cornerRadius = CornerRadius(15.dp.toPx()),
            style = Stroke(width = 2.dp.toPx()),
        )
    }
}

@Composable
private fun MileageFireworks(
    progress: Float,
    modifier: Modifier = Modifier,
) {
    // The fixed seed gives the same 180 sparks in every composition. Index % 3 picks one of three
    // launch points, and later points start later: delays range from 0.02–0.48, 0.20–0.66 and
    // 0.38–0.84. Angles centre on -PI/2, straight up on a y-down canvas, and spread by about ±0.1
    // PI. Speeds are 360–600dp per unit of age and lifetimes 4.2–5.4.
    val sparks = remember {
        val random = Random(260_707)
        List(180) { index ->
            MileageSpark(
                source = index % 3,
                delay = 0.02f + (index % 3) * 0.18f + random.nextFloat() * 0.46f,
                angle = -PI / 2 + (random.nextDouble() - 0.5) * PI * (0.2 + (index % 3) * 0.02),
                velocity = 360f + random.nextFloat() * 240f,
                lifetime = 4.2f + random.nextFloat() * 1.2f,
                color = index % 5,
                radius = 0.8f + random.nextFloat() * 1.1f,
            )
        }
    }
    val palette = listOf(
        MaodouColors.chargingStationAccent,
        MaodouColors.orangeAccent,
        MaodouColors.mintAccent,
        MaodouColors.cyanAccent,
        MaodouColors.lightBackground,
    )
    Canvas(modifier) {
        // Progress from 0 to 1 maps to ages of 0 to 5.6, the same span as the 5,600ms fireworks
        // tween.
        val ageScale = progress * 5.6f
        // Speeds and gravity scale with the card height relative to its 520dp minimum, so the
        // burst covers a taller card in the same proportion.
        val scale = size.height / 520.dp.toPx()
        sparks.forEach { spark ->
            val age = ageScale - spark.delay
            // A spark is skipped before its delay has passed and after its lifetime has ended.
            if (age < 0f || age >= spark.lifetime) return@forEach
            val velocity = spark.velocity.dp.toPx() * scale
            val gravity = 240.dp.toPx() * scale
            val dx = cos(spark.angle).toFloat() * velocity
            val dy = sin(spark.angle).toFloat() * velocity
            // The launch points sit at 16%, 50% and 84% of the width, near the bottom edge. The
            // middle point sits slightly lower, at 101% of the height.
            val x = size.width * (0.16f + spark.source * 0.34f) + dx * age
            // Projectile motion: the start height plus velocity times age plus half of gravity
            // times age squared, so sparks rise, slow and fall back.
            val y = size.height * (if (spark.source == 1) 1.01f else 0.98f) +
                dy * age + 0.5f * gravity * age * age
            // Alpha fades linearly from 0.95 at launch to 0 at the end of the lifetime.
            val alpha = (1f - age / spark.lifetime) * 0.95f
            // Each spark is a short streak trailing back along its current velocity, which is (dx,
            // dy + gravity × age) scaled by 0.008.
            drawLine(
                color = palette[spark.color].copy(alpha = alpha.coerceIn(0f, 1f)),
                start = Offset(x, y),
                end = Offset(x - dx * 0.008f, y - (dy + gravity * age) * 0.008f),
                strokeWidth = spark.radius.dp.toPx() * 2f,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Preview with a six-digit kilometre value. Inspection mode starts the count and badge at 1, and
 * motion is off in previews.
 */
@Preview(showBackground = true)
@Composable
private fun TripTotalMileagePreview() {
    MaodouTheme {
        TripTotalMileageCard(
            kilometers = 123_456.7,
            speedUnit = SpeedUnitPreference.KILOMETERS_PER_HOUR,
        )
    }
}
