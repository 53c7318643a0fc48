package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

private val BackgroundCardRadius: Dp = 34.dp

@Composable
internal fun PageBackgroundErrorText(
    state: PageBackgroundUiState,
    onAction: (PageBackgroundAction) -> Unit
) {
    // Tapping the error text sends Retry. When there is no error message, the default text says
    // the built-in backgrounds can still be used.
    MaodouText(
        text = state.errorMessage ?: "背景同步失败，内置背景仍可使用",
        modifier = Modifier.padding(top = 10.dp).clickable { onAction(PageBackgroundAction.Retry) },
        color = MaodouColors.secondaryText,
        fontSize = 12.sp
    )
}

@Composable
internal fun PageBackgroundStatusText(state: PageBackgroundUiState) {
    // A null message renders as empty text, but the top padding is still applied.
    MaodouText(
        text = state.errorMessage ?: "",
        modifier = Modifier.padding(top = 10.dp),
        color = MaodouColors.secondaryText,
        fontSize = 12.sp
    )
}

@Composable
internal fun PageBackgroundSaveErrorText(state: PageBackgroundUiState) {
    MaodouText(
        text = state.saveErrorMessage ?: "背景图片保存失败",
        modifier = Modifier.padding(top = 10.dp),
        color = MaodouColors.danger,
        fontSize = 12.sp
    )
}

@Composable
private fun PageBackgroundTopBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.width(52.dp)) {
            MaodouBackButton(onClick = onBack)
        }
        MaodouText(
            text = "背景图片",
            modifier = Modifier.weight(1f),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        // This spacer matches the 52 dp box around the back button, so the weighted title stays
        // centred on the bar rather than shifted right.
        Spacer(modifier = Modifier.width(52.dp))
    }
}

@Composable
private fun PageBackgroundCard(
    option: PageBackgroundOption,
    selected: Boolean,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(BackgroundCardRadius)
    // Only unselected cards get the faint border here; a selected card is drawn without it.
    val borderModifier = if (selected) Modifier else Modifier.border(
        0.5.dp,
        MaodouColors.subtleBorder.copy(alpha = 0.32f),
        shape
    )
    // Clipping comes before the background and children, so the image and the dark overlay follow
    // the same rounded shape as the border.
    Box(
        modifier = modifier
            .then(borderModifier)
            .clip(shape)
            .background(MaodouColors.primaryBackground)
    ) {
        PageBackgroundImage(
            option = option,
            modifier = Modifier.fillMaxSize(),
            true
        )
        // 半透明黑色遮罩
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.24f))
        )
    }
}
