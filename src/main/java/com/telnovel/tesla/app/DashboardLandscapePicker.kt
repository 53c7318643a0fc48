/*
 * Shows a vertical pager of landscape cards sized to fit the space, and turns a fling velocity
 * into the page it should land on. The composable shares one DashboardLandscapePickerFling as both
 * the nested scroll connection and the fling behavior, and that object calls
 * dashboardLandscapePickerTarget.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Card width over height: width is divided by it to get card height, and height is multiplied by
 * it to size the card box.
 */
const val DashboardLandscapePickerAspectRatio = 2.1653333f

@Composable
fun DashboardLandscapePicker(
    pageCount: Int,
    initialPage: Int,
    userScrollEnabled: Boolean,
    key: (Int) -> Any,
    modifier: Modifier = Modifier,
    content: @Composable (Int) -> Unit,
) {
    val state = rememberPagerState(initialPage = initialPage) { pageCount }
    val density = LocalDensity.current.density
    // Keyed on state and density, so a change to either yields a fresh object with no pending drag
    // start.
    val flingBehavior = remember(state, density) {
        DashboardLandscapePickerFling(state = state, density = density)
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Example: a 400 by 300 dp box gives cards 352 dp wide and about 162.6 dp high, under the
        // 225 dp cap, with a gap of about 68.7 dp that centres the first and last cards.
        val cardWidth = (maxWidth - 48.dp).coerceAtLeast(1.dp)
        val cardHeight = minOf(
            maxHeight * 0.75f,
            cardWidth / DashboardLandscapePickerAspectRatio,
        ).coerceAtLeast(1.dp)
        val verticalGap = ((maxHeight - cardHeight) / 2f).coerceAtLeast(0.dp)

        VerticalPager(
            state = state,
            modifier = Modifier
                .fillMaxSize()
                .nestedScroll(flingBehavior),
            contentPadding = PaddingValues(vertical = verticalGap),
            pageSize = PageSize.Fixed(cardHeight),
            pageSpacing = 12.dp,
            flingBehavior = flingBehavior,
            userScrollEnabled = userScrollEnabled,
            key = key,
        ) { page ->
            Box(
                modifier = Modifier.width(cardHeight * DashboardLandscapePickerAspectRatio),
            ) {
                content(page)
            }
        }
    }
}

internal fun dashboardLandscapePickerTarget(
    start: Int,
    nearest: Int,
    velocity: Float,
    count: Int,
): Int {
    val speed = abs(velocity)
    val fallbackDirection = nearest.compareTo(start)
    // Velocity is in dp per second. Example: start 4 with velocity 1500 makes two jumps forward,
    // to page 6. Slow flings follow nearest, and stay put if nearest equals start.
    val direction = if (speed > 120f) velocity.compareTo(0f) else fallbackDirection
    val jumps = if (speed > 2_350f) 3 else if (speed > 1_350f) 2 else 1
    return (start + direction * jumps).coerceIn(0, (count - 1).coerceAtLeast(0))
}
