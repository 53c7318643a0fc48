package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val BackgroundCardWidth = 306.dp
private val BackgroundCardHeight = 592.dp
private val BackgroundCardSpacing = 16.dp

@Composable
private fun BoxWithConstraintsScope.PageBackgroundPicker(
    pagerState: PagerState,
    options: List<PageBackgroundOption>,
    uiState: PageBackgroundUiState,
    uiStateHolder: androidx.compose.runtime.State<PageBackgroundUiState>,
    actionHolder: androidx.compose.runtime.State<(PageBackgroundAction) -> Unit>,
    pendingOptionId: MutableState<String>,
    coroutineScope: CoroutineScope,
    hapticFeedback: HapticFeedback,
) {
    val itemSpacing = BackgroundCardSpacing
    val cardWidth = BackgroundCardWidth
    val cardHeight = BackgroundCardHeight
    // Side padding that centres the current card in the available width.
    val contentPadding = (maxWidth - cardWidth) / 2f

    // The padding is clamped to zero when the width is below 306dp, because PaddingValues rejects
    // negative values. One extra page on each side stays composed, so neighbours are ready when
    // scrolling starts.
    HorizontalPager(
        state = pagerState,
        modifier = Modifier
            .fillMaxWidth()
            .height(cardHeight),
        contentPadding = PaddingValues(horizontal = contentPadding.coerceAtLeast(0.dp)),
        pageSize = PageSize.Fixed(cardWidth),
        beyondViewportPageCount = 1,
        pageSpacing = itemSpacing,
    ) { page ->
        // Cards shrink and fade as they move away from the current page.
        val pageOffset = abs(pagerState.currentPage - page + pagerState.currentPageOffsetFraction)
        // Beyond one page away every card looks the same. At the centre the scale is 1.03 and
        // alpha is 1; at one page away or more they are 0.92 and 0.84. At offset 0.5, scale is
        // 0.975 and alpha is 0.92.
        val clampedOffset = pageOffset.coerceIn(0f, 1f)
        val scale = 1.03f - 0.11f * clampedOffset
        val option = options[page]

        PageBackgroundCard(
            option = option,
            selected = option.id == uiState.selectedOptionId,
            modifier = Modifier
                .size(cardWidth, cardHeight)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    alpha = 1f - 0.16f * clampedOffset
                }
                .clickable(role = Role.Button) {
                    // Tapping a side card both selects it and scrolls it to the centre. The scroll
                    // runs even if the selection is skipped.
                    selectOption(hapticFeedback, uiStateHolder, pendingOptionId, actionHolder, option)
                    coroutineScope.launch {
                        pagerState.animateScrollToPage(page = page)
                    }
                },
        )
    }

    // Sized to 1.03 times the card, the scale of a card at offset 0, so the frame outlines the
    // settled current card.
    Box(
        modifier = Modifier
            .size(cardWidth * 1.03f, cardHeight * 1.03f)
            .border(3.dp, MaodouColors.primaryText, RoundedCornerShape(35.02.dp)),
    )
    // Shown while any option is being saved, whichever card is current.
    if (uiState.savingOptionId != null) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Color.Black.copy(alpha = 0.64f))
                .padding(horizontal = 14.dp, vertical = 9.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = MaodouColors.primaryText,
                    strokeWidth = 1.5.dp,
                )
                MaodouText(
                    text = "正在保存",
                    fontSize = 12.sp,
                    color = MaodouColors.primaryText,
                )
            }
        }
    }
}

private fun selectOption(
    hapticFeedback: HapticFeedback,
    uiStateHolder: androidx.compose.runtime.State<PageBackgroundUiState>,
    pendingOptionId: MutableState<String>,
    actionHolder: androidx.compose.runtime.State<(PageBackgroundAction) -> Unit>,
    option: PageBackgroundOption,
) {
    // Skips options that are already selected or already pending, so repeated taps before the
    // state catches up fire no extra haptic or Select action. Both values are read from holders at
    // tap time, not from values captured when the card was composed.
    if (option.id != uiStateHolder.value.selectedOptionId && option.id != pendingOptionId.value) {
        pendingOptionId.value = option.id
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        actionHolder.value(PageBackgroundAction.Select(option))
    }
}
