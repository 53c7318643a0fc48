package com.telnovel.tesla.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlinx.coroutines.CoroutineScope

private const val HomeMediaTabDotSizeDp = 7

private const val HomeMediaTabsBottomPaddingDp = 4

private const val HomeMediaTabsEndPaddingDp = 6

private const val HomeMediaTabsHeightDp = 20

private const val HomeMediaTabsWidthDp = 64

/**
 * The 64dp row splits into two 32dp halves with dot centres at 16dp and 48dp. Moving each dot
 * 8.5dp inward puts the centres at 24.5dp and 39.5dp, 15dp apart, which leaves an 8dp gap between
 * the 7dp dots.
 */
private const val HomeMediaTabDotTravelDp = 8.5f

// Lays out the box-constrained content of the media card: a pager above either
// a footer or a spacer, plus a row of two tab dots when the footer is hidden.
@Composable
private fun otherVehicleHomeMediaCardBoxContent(
    footerEnabled: Boolean,
    state: PagerState,
    pageContent: @Composable () -> Unit,
    snapshot: ThemeDataSnapshot,
    preference: SpeedUnitPreference,
    footer: @Composable () -> Unit,
    tabLabel: String,
    scope: CoroutineScope,
    context: Context,
    boxScope: BoxWithConstraintsScope,
) {
    // The box scope supplies maxWidth for the pager height and align() for the tab row.
    with(boxScope) {
        // settledPage only changes once a swipe finishes, so the footer and the tab dots swap
        // places after the pager comes to rest, not partway through a drag.
        val footerMode = footerEnabled && state.settledPage == 0
        // Narrow cards (under 300dp wide) give the pager 4dp more height, 112dp instead of 108dp.
        val pagerHeight = if (maxWidth < 300.dp) 112.dp else 108.dp
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With the footer shown, the pager keeps a fixed height and the footer takes the rest.
            // Otherwise the pager takes all height left over after the 24dp spacer.
            Box(
                modifier =
                    if (footerMode) {
                        Modifier
                            .fillMaxWidth()
                            .height(pagerHeight)
                    } else {
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                HorizontalPager(
                    state = state,
                    modifier = Modifier.fillMaxSize(),
                ) { page ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        NonSwipeDraggableContent {
                            when (page) {
                                // Page 0 shows the caller's content, and every other page index
                                // shows the media list.
                                0 -> pageContent()
                                else -> MediaListRows(snapshot, preference, Modifier.fillMaxSize())
                            }
                        }
                    }
                }
            }
            if (footerMode) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(top = 4.dp, bottom = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    footer()
                }
            } else {
                // 24dp matches the tab row's 20dp height plus its 4dp bottom padding, so the dots
                // sit below the pager content instead of over it.
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
        // The tab dots only appear when the footer is hidden, so page 0 with a footer has no dots.
        if (!footerMode) {
            Row(
                modifier =
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(
                            end = HomeMediaTabsEndPaddingDp.dp,
                            bottom = HomeMediaTabsBottomPaddingDp.dp,
                        ).size(width = HomeMediaTabsWidthDp.dp, height = HomeMediaTabsHeightDp.dp)
                        .selectableGroup(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                repeat(2) { tabIndex ->
                    val pageIndex = tabIndex
                    // Follows settledPage like footerMode, so the highlighted dot also changes
                    // only after a swipe settles.
                    val selected = state.settledPage == pageIndex
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .semantics(mergeDescendants = false) {
                                    tabSemantics(pageIndex, tabLabel, this)
                                }.selectable(
                                    selected = selected,
                                    role = Role.Tab,
                                    onClick = {
                                        tabClick(selected, state, scope, context, pageIndex)
                                    },
                                ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Pull each dot toward the middle of the row.
                        Box(
                            modifier =
                                Modifier
                                    .offset(
                                        x = (if (pageIndex == 0) HomeMediaTabDotTravelDp else -HomeMediaTabDotTravelDp).dp,
                                        y = 0.dp,
                                    ).size(HomeMediaTabDotSizeDp.dp)
                                    .background(
                                        color =
                                            if (selected) {
                                                MaodouColors.lightBackground
                                            } else {
                                                MaodouColors.homeVehicleStatusText
                                            },
                                        shape = CircleShape,
                                    ),
                        )
                    }
                }
            }
        }
    }
}
