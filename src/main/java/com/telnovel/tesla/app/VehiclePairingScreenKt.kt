package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlinx.coroutines.launch

@Composable
private fun PairingPlacementPager(initialPage: Int) {
    val pagerState =
        rememberPagerState(
            initialPage = initialPage,
            pageCount = { 2 },
        )
    // Set once the user drags the pager or taps a dot, so the initial page is no longer forced.
    var manuallySelected by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Only a drag start counts as a user choice. The programmatic scrollToPage below emits no drag
    // interaction, so it leaves the flag false.
    LaunchedEffect(pagerState) {
        pagerState.interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Start) {
                manuallySelected = true
            }
        }
    }

    // Runs again whenever the caller passes a new initialPage, because rememberPagerState only
    // uses initialPage when the state is first created. It never moves the pager once the user has
    // chosen a page, or while a scroll is running.
    LaunchedEffect(initialPage) {
        if (!manuallySelected && !pagerState.isScrollInProgress) {
            if (pagerState.currentPage != initialPage) {
                pagerState.scrollToPage(initialPage)
            }
        }
    }

    Box(contentAlignment = Alignment.TopStart) {
        HorizontalPager(
            state = pagerState,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.515f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaodouColors.inputBackground)
                    .border(0.5.dp, PairingBorder, RoundedCornerShape(16.dp)),
        ) { page ->
            pagerPageContent(page)
        }
        Row(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This count must match the pager's pageCount of 2, or dots would point at missing
            // pages.
            repeat(2) { index ->
                val interactionSource = remember { MutableInteractionSource() }
                Box(
                    modifier =
                        Modifier
                            .size(if (pagerState.currentPage == index) 7.dp else 6.dp)
                            .clip(CircleShape)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                role = null,
                            ) {
                                // Setting the flag before launching the animation keeps a later
                                // initialPage change from overriding the tapped page while the
                                // animation runs.
                                manuallySelected = true
                                // animateScrollToPage suspends, so it needs a coroutine scope that
                                // outlives the click callback.
                                scope.launch { pagerState.animateScrollToPage(index) }
                            }
                            .background(
                                if (pagerState.currentPage == index) {
                                    MaodouColors.primaryText
                                } else {
                                    PairingSecondary.copy(alpha = 0.55f)
                                },
                            ),
                )
            }
        }
    }
}

private val PairingBorder = Color.White.copy(alpha = 0.1f)

private val PairingSecondary = MaodouColors.secondaryText
