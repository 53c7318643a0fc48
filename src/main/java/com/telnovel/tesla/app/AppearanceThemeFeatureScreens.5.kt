package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

private val OverlayBackground = MaodouColors.overlayBackground
private val SubtleBorder = MaodouColors.subtleBorder

// Leading chip of the category strip: selected while no wrap category is chosen,
// and clears the wrap category when clicked.
fun LazyListScope.categoryStripItem(
    state: VehicleAppearanceUiState,
    dispatch: (VehicleAppearanceAction) -> Unit,
) {
    item {
        // remember(dispatch) keeps one onClick lambda across recompositions while dispatch is
        // unchanged, so CategoryChip gets a stable argument; a new dispatch builds a new lambda.
        CategoryChip(
            label = "颜色",
            selected = state.selectedWrapCategoryId == null,
            onClick = remember(dispatch) { { dispatch(VehicleAppearanceAction.SelectWrapCategory(null)) } },
        )
    }
}

@Composable
private fun CategoryChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val background = if (selected) MaodouColors.lightBackground else OverlayBackground
    val foreground = if (selected) MaodouColors.darkText else MaodouColors.primaryText
    // The 16dp corner is half the 32dp height, giving a pill shape. Clipping before background
    // makes the fill follow the rounded shape. When selected, the border takes the fill colour and
    // blends in. Semantics exposes the selected state beside the Button role for accessibility
    // services.
    Box(
        modifier = Modifier
            .height(32.dp)
            .widthIn(min = 58.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(background)
            .border(0.33.dp, if (selected) MaodouColors.lightBackground else SubtleBorder, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Dropping font padding lets contentAlignment centre just the 16sp line box inside the
        // 32dp chip.
        MaodouText(
            label,
            color = foreground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                lineHeight = 16.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}
