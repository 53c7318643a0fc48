package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.ui.theme.MaodouColors

internal val HomeWhite = Color(0xFFF3F3F3)
internal val HomeBorder = Color.White.copy(alpha = 0.25f)

internal fun vehicleControlCardTap(
    state: AppUiState,
    lowConfidence: Boolean,
    onError: () -> Unit,
    onOpen: () -> Unit
) {
    // The error callback runs only when a catalog error exists and confidence is low; with a
    // catalog error but normal confidence the card still opens.
    if (state.vehicleControlCatalogError != null && lowConfidence) onError() else onOpen()
}

internal fun vehicleControlCardSelect(
    onSelect: (RenderedVehicleControl) -> Unit,
    control: RenderedVehicleControl,
) {
    onSelect(control)
}

@Composable
private fun QuickControlCell(
    control: RenderedVehicleControl,
    muted: Boolean,
    executing: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val active = isActiveControlState(control.state, control.identifier)
    val color = if (muted) HomeWhite.copy(alpha = 0.68f) else HomeWhite
    // Clip comes before background so the fill takes the rounded shape; padding comes last so the
    // padded area stays part of the tap target.
    val rowModifier = modifier
        .fillMaxHeight()
        .clip(RoundedCornerShape(17.dp))
        .background(
            if (active) MaodouColors.vehicleControlActiveCardBackground
            else MaodouColors.vehicleControlInactiveCardBackground
        )
        .homeClickable(enabled, onClick)
        .semantics(mergeDescendants = true) {
            role = Role.Button
            // State is announced only while executing; otherwise no state description is set.
            if (executing) stateDescription = "执行中"
        }
        .padding(horizontal = 14.dp)
    Row(rowModifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color.White.copy(alpha = 0.05f)),
            contentAlignment = Alignment.Center
        ) {
            // The icon is muted while the command executes, independently of the muted flag that
            // dims the text and icon tint.
            VehicleControlIcon(
                identifier = control.identifier,
                state = control.state,
                muted = executing,
                tint = color
            )
        }
        Spacer(Modifier.width(10.dp))
        // Text shrinks from 16sp down to 11sp in 0.5sp steps to fit one line.
        MaodouText(
            control.displayName,
            modifier = Modifier.weight(1f),
            color = color,
            autoSize = TextAutoSize.StepBased(minFontSize = 11.sp, maxFontSize = 16.sp, stepSize = 0.5.sp),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

@Composable
private fun HomeGlassCard(
    width: Dp,
    onClick: (() -> Unit)?,
    contentPadding: PaddingValues = PaddingValues(horizontal = 18.dp, vertical = 17.dp),
    borderColor: Color = HomeBorder,
    content: @Composable ColumnScope.() -> Unit
) {
    val backdrop = LocalPageWallpaperBackdrop.current
    // A border is drawn only for a non-default colour, so passing HomeBorder explicitly also draws
    // none.
    val glass = Modifier
        .width(width)
        .fillMaxHeight()
        .maodouFrostedGlass(
            backdrop = backdrop?.layer,
            backdropPosition = backdrop?.position ?: Offset.Zero,
            shape = RoundedCornerShape(24.dp)
        )
        .then(if (borderColor != HomeBorder) Modifier.border(0.5.dp, borderColor, RoundedCornerShape(24.dp)) else Modifier)
    // A null onClick leaves the card non-clickable.
    val clickable = if (onClick == null) {
        Modifier
    } else {
        Modifier.homeClickable(onClick = onClick)
    }
    // Padding follows the clickable modifier, so taps on the padding also register.
    Column(
        modifier = glass
            .then(clickable)
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}
