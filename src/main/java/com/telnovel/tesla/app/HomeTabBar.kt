/*
 * Draws the home screen's floating, pill-shaped bottom tab bar over a frosted-glass backdrop.
 * FloatingHomeTabBar gives each AppDestination entry an equal-width tappable cell and reports taps
 * through a callback; the caller owns the selected destination and passes it back in.
 * SlidingTabSelection animates a highlight under the selected cell, and HomeTabIcon hand-draws
 * each icon on a 28-unit grid scaled to the cell's icon size. floatingHomeTabBarSpace returns the
 * bar's height plus the same bottom inset the bar uses, so callers can reserve matching space.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouFrostedGlass
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.math.cos
import kotlin.math.sin

/**
 * Also sets the pill corner radius (29dp) and, minus 8dp, the selection highlight height (50dp).
 */
private val FloatingHomeTabBarHeight = 58.dp

/**
 * Viewports 375dp wide or narrower get 24dp, wider ones 32dp; for example 360dp gives 24dp and
 * 411dp gives 32dp.
 */
internal fun portraitHomeCardSideInset(viewportWidth: Dp): Dp {
    return if (viewportWidth <= 375.dp) 24.dp else 32.dp
}

/**
 * Height plus bottom inset, for example 58 + 22 = 80dp when the navigation bar padding is under
 * 22dp, or 58 + 48 = 106dp with a 48dp navigation bar.
 */
@Composable
internal fun floatingHomeTabBarSpace(): Dp {
    return FloatingHomeTabBarHeight + floatingHomeTabBarBottomInset()
}

/**
 * Keeps the bar at least 22dp above the bottom edge, or above the system navigation bar when that
 * is taller: 16dp of padding gives 22dp, 48dp gives 48dp.
 */
@Composable
private fun floatingHomeTabBarBottomInset(): Dp {
    val navigationBarPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    return maxOf(22.dp, navigationBarPadding)
}

/**
 * Stateless apart from the highlight animation: the caller must update selectedDestination from
 * onDestinationSelected or the highlight never moves. backdrop and backdropPosition go straight to
 * the glass, and otherVehicle swaps the DATA tab's label and icon for the navigation ones.
 */
@Composable
internal fun FloatingHomeTabBar(
    selectedDestination: AppDestination,
    onDestinationSelected: (AppDestination) -> Unit,
    modifier: Modifier = Modifier,
    backdrop: GraphicsLayer? = null,
    backdropPosition: Offset = Offset.Zero,
    otherVehicle: Boolean = false,
) {
    val hapticFeedback = LocalHapticFeedback.current
    val tabBarShape = RoundedCornerShape(FloatingHomeTabBarHeight / 2f)
    // Tab order and count follow enum declaration order, and the width math below divides by this
    // count.
    val destinations = AppDestination.entries
    val bottomInset = floatingHomeTabBarBottomInset()

    // maxWidth here is the full viewport width, which picks the side inset.
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // A second constraints scope, so maxWidth inside is the bar's own width after the side
        // inset.
        BoxWithConstraints(
            modifier = Modifier
                .padding(horizontal = portraitHomeCardSideInset(maxWidth))
                .padding(bottom = bottomInset)
                .fillMaxWidth()
                .height(FloatingHomeTabBarHeight),
        ) {
            // Drawn first so the highlight and icons layer above the glass.
            MaodouFrostedGlass(
                modifier = Modifier.fillMaxSize(),
                backdrop = backdrop,
                backdropPosition = backdropPosition,
                liquidGlassShape = tabBarShape,
            )

            // The row pads 14dp on each side, so 28dp is removed before splitting; with a 347dp
            // bar and four destinations each cell is (347 - 28) / 4 = 79.75dp.
            val segmentWidth = (maxWidth - 28.dp) / destinations.size
            // Always found, because entries lists every enum value.
            val selectedIndex = destinations.indexOf(selectedDestination)
            val selectionHeight = FloatingHomeTabBarHeight - 8.dp
            // 20dp wider than a cell, overhanging 10dp on each side, so the highlight stays
            // centred on its cell.
            val selectionWidth = segmentWidth + 20.dp
            // Cell i starts at 14dp + segmentWidth * i, so starting 10dp earlier gives 4dp +
            // segmentWidth * i; index 2 with 79.75dp cells gives 163.5dp. The last highlight ends
            // at width minus 4dp, matching the 4dp gap at the first cell and above and below.
            val selectionOffset = 4.dp + (segmentWidth * selectedIndex.toFloat())

            // Placed before the row so icons draw on top; the 4dp y offset centres the 50dp
            // highlight in the 58dp bar.
            SlidingTabSelection(
                targetOffset = selectionOffset,
                width = selectionWidth,
                height = selectionHeight,
                modifier = Modifier.offset(y = 4.dp),
            )

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // remember inside the loop is keyed by call position, which stays stable because
                // the entries list never changes order.
                destinations.forEach { destination ->
                    val selected = destination == selectedDestination
                    // The label is only an accessibility description; the bar shows no visible
                    // text.
                    val label = stringResource(
                        when (destination) {
                            AppDestination.HOME -> R.string.home_tab_home
                            AppDestination.DATA -> if (otherVehicle) {
                                R.string.home_tab_navigation
                            } else {
                                R.string.home_tab_data
                            }
                            AppDestination.DASHBOARD_THEMES -> R.string.home_tab_dashboard
                            AppDestination.PROFILE -> R.string.home_tab_profile
                        }
                    )
                    // Ripple is off (indication = null), so the sliding highlight is the only
                    // visual response to a tap.
                    val interactionSource = remember { MutableInteractionSource() }
                    // The clip radius, (58 - 8) / 2 = 25dp, matches the highlight's corner radius.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape((FloatingHomeTabBarHeight - 8.dp) / 2f))
                            .selectable(
                                selected = selected,
                                interactionSource = interactionSource,
                                indication = null,
                                role = Role.Tab,
                                onClick = {
                                    hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                                    onDestinationSelected(destination)
                                },
                            )
                            .semantics { contentDescription = label },
                        contentAlignment = Alignment.Center,
                    ) {
                        HomeTabIcon(
                            destination = destination,
                            selected = selected,
                            navigationTab = otherVehicle,
                            modifier = Modifier.size(28.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Only the horizontal position animates; width and height change at once. A new targetOffset
 * restarts the 300ms tween from the current animated value, so quick taps change direction
 * mid-slide.
 */
@Composable
internal fun SlidingTabSelection(
    targetOffset: Dp,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    val animatedOffset by animateDpAsState(
        targetValue = targetOffset,
        animationSpec = tween(
            durationMillis = 300,
            easing = FastOutSlowInEasing,
        ),
        label = "tab-selection-offset",
    )

    // animatedOffset is read inside the offset lambda, so animation frames only re-place the box
    // without recomposing it. The result is rounded to whole pixels, and y stays 0 because the
    // caller's modifier sets the vertical offset.
    Box(
        modifier = modifier
            .offset { IntOffset(animatedOffset.roundToPx(), 0) }
            .size(width, height)
            .background(
                color = MaodouColors.homeTabBarSelection,
                shape = RoundedCornerShape(height / 2f),
            ),
    )
}

/**
 * Coordinates are in a 28x28 unit space scaled from the origin to the canvas size, so a 28dp
 * canvas at density 2.75 scales by 77 / 28 = 2.75. Selected icons use fills and unselected ones
 * outlines, except DASHBOARD_THEMES, which ignores selected. The colour is the same in both
 * states.
 */
@Composable
internal fun HomeTabIcon(
    destination: AppDestination,
    selected: Boolean,
    modifier: Modifier,
    navigationTab: Boolean = false,
) {
    val whiteColor = MaodouColors.primaryText
    Canvas(modifier = modifier) {
        // The scale also multiplies stroke widths, so a non-square canvas would draw uneven lines.
        val widthScale = size.width / 28f
        val heightScale = size.height / 28f
        
        withTransform({
            scale(scaleX = widthScale, scaleY = heightScale, pivot = Offset.Zero)
        }) {
            val stroke = Stroke(width = 2.2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            when (destination) {
                AppDestination.HOME -> {
                    // The house body is a pentagon from the eaves at y = 12 up to the apex (14, 3)
                    // and down to the floor at y = 25.
                    val path = Path().apply {
                        moveTo(4f, 12f)
                        lineTo(14f, 3f)
                        lineTo(24f, 12f)
                        lineTo(24f, 25f)
                        lineTo(4f, 25f)
                        close()
                    }
                    
                    val doorRect = Rect(left = 10.5f, top = 17f, right = 17.5f, bottom = 25f)
                    
                    // Only the filled variant shows a door; the outline variant has none.
                    if (selected) {
                        // Door is cut out of the filled house
                        path.fillType = PathFillType.EvenOdd
                        path.addRect(doorRect)
                        drawPath(path = path, color = whiteColor)
                    } else {
                        drawPath(
                            path = path,
                            color = whiteColor,
                            style = stroke,
                        )
                    }
                    
                    // Roof
                    drawLine(whiteColor, Offset(2f, 13f), Offset(14f, 2f), 2.2f, cap = StrokeCap.Round)
                    // Mirrors the first roof line about x = 14. Both extend 2 units past the body
                    // on each side and 1 above the apex, so the roof overhangs in both states.
                    drawLine(whiteColor, Offset(14f, 2f), Offset(26f, 13f), 2.2f, cap = StrokeCap.Round)
                    // Chimney
                    drawLine(whiteColor, Offset(21f, 4f), Offset(21f, 8f), 2.2f, cap = StrokeCap.Round)
                }
                AppDestination.DATA -> {
                    if (navigationTab) {
                        // Navigation arrow
                        val locPath = Path().apply {
                            // A concave four-point dart whose notch at (12.5, 15.5) gives the
                            // arrow its tail.
                            moveTo(3.5f, 12.5f)
                            lineTo(24.5f, 3.5f)
                            lineTo(15.5f, 24.5f)
                            lineTo(12.5f, 15.5f)
                            close()
                        }
                        
                        if (selected) {
                            drawPath(path = locPath, color = whiteColor)
                        } else {
                            drawPath(
                                path = locPath,
                                color = whiteColor,
                                style = stroke,
                            )
                        }
                    } else {
                        // The bar chart has no filled form, so selection only thickens the
                        // strokes.
                        val strokeWidth = if (selected) 3.2f else 2.8f
                        // Bar chart
                        drawLine(whiteColor, Offset(6.5f, 14.5f), Offset(6.5f, 23f), strokeWidth, cap = StrokeCap.Round) // Short bar
                        drawLine(whiteColor, Offset(14f, 5f), Offset(14f, 23f), strokeWidth, cap = StrokeCap.Round) // Tall bar
                        drawLine(whiteColor, Offset(21.5f, 9.5f), Offset(21.5f, 23f), strokeWidth, cap = StrokeCap.Round) // Mid bar
                    }
                }
                AppDestination.DASHBOARD_THEMES -> {
                    // Gauge dial
                    drawCircle(color = whiteColor, radius = 10.5f, center = Offset(14f, 14f), style = stroke)
                    
                    // Tick marks
                    val tickAngles = listOf(180f, 225f, 270f, 315f, 0f)
                    // Compose's y axis points down, so 180° is left, 270° is top and 0° is right:
                    // the five dots trace the upper half of the dial at radius 7.5, inside the
                    // 10.5 ring. For example, 225° gives 14 + 7.5 * -0.707 ≈ 8.70 for both x and
                    // y.
                    tickAngles.forEach { angle ->
                        val rad = Math.toRadians(angle.toDouble())
                        val startOffset = Offset(cos(rad).toFloat(), sin(rad).toFloat())
                        drawCircle(color = whiteColor, radius = 1f, center = Offset(14f, 14f) + startOffset * 7.5f)
                    }
                    
                    // Needle and hub
                    drawLine(whiteColor, Offset(13f, 16f), Offset(19.5f, 8.5f), 2.2f, cap = StrokeCap.Round)
                    drawCircle(color = whiteColor, radius = 2f, center = Offset(13f, 16f))
                }
                AppDestination.PROFILE -> {
                    if (selected) {
                        val fillPath = Path().apply {
                            // Even-odd fill leaves any area covered twice unpainted, so the head
                            // and torso become holes in the disc; they don't overlap each other,
                            // so neither is painted back in.
                            fillType = PathFillType.EvenOdd
                            // Outer circle
                            addOval(Rect(2.5f, 2.5f, 25.5f, 25.5f))
                            // Head subtraction
                            addOval(Rect(10.5f, 6f, 17.5f, 13f))
                            // Torso subtraction
                            addRoundRect(RoundRect(Rect(7.5f, 16f, 20.5f, 23f), CornerRadius(5f)))
                        }
                        drawPath(path = fillPath, color = whiteColor)
                    } else {
                        // The outline variant inverts the filled one: a stroked ring, with the
                        // head and torso drawn solid at the same geometry as the holes (a radius
                        // 3.5 circle at (14, 9.5) and a 13x7 rounded rect at (7.5, 16)).
                        drawCircle(color = whiteColor, radius = 10.5f, center = Offset(14f, 14f), style = stroke)
                        drawCircle(color = whiteColor, radius = 3.5f, center = Offset(14f, 9.5f))
                        drawRoundRect(
                            color = whiteColor,
                            topLeft = Offset(7.5f, 16f),
                            size = Size(13f, 7f),
                            cornerRadius = CornerRadius(5f)
                        )
                    }
                }
            }
        }
    }
}
