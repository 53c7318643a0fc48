package com.telnovel.tesla.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.math.abs
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
@Suppress("FunctionName")
fun PageBackgroundFeatureScreen(
    state: PageBackgroundUiState,
    onBack: () -> Unit,
    onAction: (PageBackgroundAction) -> Unit,
    modifier: Modifier = Modifier
) {
    val options = state.options
    // No matching id gives -1, so the pager falls back to the first page; with no options this is
    // 0 and the page count is 0.
    val initialPage = options.indexOfFirst { it.id == state.selectedOptionId }.coerceAtLeast(0)
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = { options.size })
    val coroutineScope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val latestState = rememberUpdatedState(state)
    val latestOnAction = rememberUpdatedState(onAction)
    var pendingSelectionId by remember { mutableStateOf<String?>(null) }
    var synchronizingSelection by remember { mutableStateOf(false) }

    // Moves the pager to the backend's selection when it changes elsewhere. The move is skipped
    // when the backend is only confirming the id this screen just sent, so the pager does not jump
    // under the user.
    LaunchedEffect(options, state.selectedOptionId) {
        val backendIndex = options.indexOfFirst { it.id == state.selectedOptionId }
        // True once the backend reports the id set below. The pending marker is then cleared so
        // later changes are followed again.
        val awaitingBackend = pendingSelectionId == state.selectedOptionId
        if (!awaitingBackend && backendIndex >= 0 && backendIndex != pagerState.settledPage) {
            // The flag stops the settle collector from treating this programmatic scroll as a user
            // pick and sending SelectOption back.
            synchronizingSelection = true
            pagerState.scrollToPage(backendIndex)
            synchronizingSelection = false
        }
        if (awaitingBackend) pendingSelectionId = null
    }

    // When a save fails and none is in flight, the pending id is dropped. The next backend
    // selection is then no longer taken as an echo of it.
    LaunchedEffect(state.savingOptionId, state.saveErrorMessage) {
        if (state.savingOptionId == null && state.saveErrorMessage != null) {
            pendingSelectionId = null
        }
    }

    // 静息后再应用图片
    LaunchedEffect(pagerState, options) {
        // Emits on scroll start and end and on a new settled page. A selection is only sent once
        // the pager is at rest, not on every page passed mid-swipe.
        snapshotFlow {
            pagerState.isScrollInProgress to pagerState.settledPage
        }.distinctUntilChanged().collect { (scrolling, page) ->
            if (scrolling || synchronizingSelection) return@collect

            val option = options.getOrNull(page) ?: return@collect
            // Read through the updated state because this effect is keyed only on the pager and
            // options. A captured `state` would hold a stale selectedOptionId.
            val current = latestState.value
            // Settling back on the page that is already selected sends nothing, which also covers
            // a swipe that was let go.
            if (option.id == current.selectedOptionId) {
                pendingSelectionId = null
                return@collect
            }

            // Set before the action so the backend's reply is seen as an echo by the sync effect.
            pendingSelectionId = option.id
            haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
            latestOnAction.value(PageBackgroundAction.SelectOption(
                optionId = option.id,
                previousOptionId = current.selectedOptionId
            ))
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The full-screen background follows the backend selection, not the visible page, so it
        // changes only after a selection is applied.
        options.firstOrNull { it.id == state.selectedOptionId }?.let { selectedOption ->
            PageBackgroundImage(
                option = selectedOption,
                modifier = Modifier.fillMaxSize(),
                false
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PageBackgroundTopBar(onBack = onBack)
            Spacer(modifier = Modifier.height(38.dp))

            // Loading and error take the whole area only when there are no options. With options,
            // the pager stays and a banner shows below it. Any other phase with no options falls
            // through to the empty branch.
            when {
                state.phase == PageBackgroundCatalogPhase.LOADING && options.isEmpty() -> {
                    PageBackgroundLoading()
                }

                state.phase == PageBackgroundCatalogPhase.ERROR && options.isEmpty() -> {
                    PageBackgroundStatus(
                        title = state.errorMessage ?: "背景图片加载失败",
                        actionText = "重试",
                        onAction = { onAction(PageBackgroundAction.Refresh) }
                    )
                }

                state.phase == PageBackgroundCatalogPhase.EMPTY || options.isEmpty() -> {
                    PageBackgroundStatus(
                        title = "暂无可用背景",
                        actionText = "重新加载",
                        onAction = { onAction(PageBackgroundAction.Refresh) }
                    )
                }

                else -> {
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(BackgroundCardHeight * 1.03f),
                        contentAlignment = Alignment.Center
                    ) {
                        // The page is 78% of the width with equal side padding to centre it. For
                        // example, 400dp wide gives a 312dp page and 44dp per side, so neighbours
                        // peek in.
                        val pageWidth = maxWidth * 0.78f
                        val sidePadding = (maxWidth - pageWidth) / 2
                        val cardHeight = BackgroundCardHeight * 0.78f

                        HorizontalPager(
                            state = pagerState,
                            pageSpacing = 18.dp,
                            beyondViewportPageCount = 1,
                            contentPadding = PaddingValues(horizontal = sidePadding),
                            verticalAlignment = Alignment.CenterVertically
                        ) { page ->
                            val option = options.getOrNull(page) ?: return@HorizontalPager
                            // 0 for the centred page and ±1 for its neighbours. Clamping keeps
                            // pages further out styled like a direct neighbour.
                            val pageOffset = (
                                (pagerState.currentPage - page) + pagerState.currentPageOffsetFraction
                            ).coerceIn(-1f, 1f)

                            Box(
                                modifier = Modifier
                                    .width(pageWidth)
                                    .height(cardHeight)
                                    .graphicsLayer {
                                        val distance = abs(pageOffset)
                                        val progress = (1f - distance).coerceIn(0f, 1f)
                                        val sideScale = 2f / 3f
                                        // Camera distance is in pixels, so scaling by density
                                        // keeps the 3D tilt the same across screens.
                                        cameraDistance = 12f * density
                                        // Width goes from 2/3 at the side to full in the centre.
                                        // At offset 0.5, progress is 0.5, scaleX 0.833, scaleY
                                        // 0.9825, alpha 0.86 and rotation -14°.
                                        scaleX = sideScale + (1f - sideScale) * progress
                                        scaleY = lerp(0.965f, 1f, progress)
                                        // Shifts a side page towards the centre by half the width
                                        // it lost to scaling. A 312dp page at scaleX 2/3 moves
                                        // 52dp, closing the gap scaling would leave.
                                        translationX = (pageWidth.toPx() * (1f - scaleX) / 2f) * pageOffset
                                        rotationY = -28f * pageOffset
                                        alpha = 0.72f + 0.28f * progress
                                    }
                            ) {
                                PageBackgroundImage(
                                    option = option,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clip(RoundedCornerShape(36.dp))
                                        .border(
                                            width = 18.dp,
                                            color = Color(0xFFB9C0CE).copy(alpha = 0.42f),
                                            shape = RoundedCornerShape(36.dp)
                                        )
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                    PageBackgroundDots(
                        count = options.size,
                        currentPage = pagerState.currentPage
                    )

                    // Import is disabled while a save is in flight.
                    MaodouText(
                        text = "从相册选择",
                        color = MaodouColors.primaryText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .padding(top = 18.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(MaodouColors.primaryText.copy(alpha = 0.12f))
                            .clickable(
                                enabled = state.savingOptionId == null,
                                role = Role.Button
                            ) { onAction(PageBackgroundAction.ImportOption) }
                            .padding(horizontal = 22.dp, vertical = 11.dp)
                    )

                    AnimatedVisibility(state.phase == PageBackgroundCatalogPhase.LOADING) {
                        MaodouText(
                            text = "背景列表加载中",
                            modifier = Modifier
                                .padding(top = 20.dp)
                                .clip(RoundedCornerShape(28.dp))
                                .background(Color.White)
                                .padding(horizontal = 22.dp, vertical = 12.dp)
                        )
                    }
                    AnimatedVisibility(state.phase == PageBackgroundCatalogPhase.ERROR) {
                        Row(
                            modifier = Modifier
                                .padding(top = 20.dp)
                                .clip(RoundedCornerShape(32.dp))
                                .background(Color.White)
                                .padding(start = 26.dp, top = 12.dp, bottom = 12.dp, end = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            MaodouText(
                                text = "背景列表更新失败",
                                color = MaodouColors.danger
                            )
                            MaodouText(
                                text = "重试",
                                color = Color(0xFF2389AD),
                                modifier = Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(Color(0xFFDDEAF0))
                                    .clickable(role = Role.Button) {
                                        onAction(PageBackgroundAction.Refresh)
                                    }
                                    .padding(horizontal = 16.dp, vertical = 9.dp)
                            )
                        }
                    }
                    AnimatedVisibility(
                        state.phase == PageBackgroundCatalogPhase.READY &&
                            state.errorMessage != null
                    ) {
                        MaodouText(
                            text = state.errorMessage.orEmpty(),
                            color = MaodouColors.danger,
                            modifier = Modifier
                                .padding(top = 18.dp)
                                .clip(RoundedCornerShape(28.dp))
                                .background(Color.White)
                                .padding(horizontal = 22.dp, vertical = 12.dp)
                        )
                    }
                    AnimatedVisibility(state.saveErrorMessage != null) {
                        MaodouText(
                            text = state.saveErrorMessage.orEmpty(),
                            color = MaodouColors.danger,
                            modifier = Modifier
                                .padding(top = 18.dp)
                                .clip(RoundedCornerShape(28.dp))
                                .background(Color.White)
                                .padding(horizontal = 20.dp, vertical = 10.dp)
                        )
                    }
                }
            }
        }
    }
}

private val BackgroundCardHeight = 592.dp
