/*
 * Two composables for choosing a dashboard background: a round palette button and a card of colour
 * swatches. The button only plays a haptic tick and calls onOpen, so the caller decides what
 * opening means. The picker keeps no selection of its own. It marks the swatch whose selectionId
 * equals selectedId and reports taps through onSelect, so the caller must pass the new id back in
 * before the ring moves. A close button sits over the card's top-right corner and simply forwards
 * to onClose.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.LocalFrostedBackdrop
import com.telnovel.tesla.ui.components.MaodouCloseButton
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
fun NavigationDashboardBackgroundButton(onOpen: () -> Unit) {
    // The haptic handle is read here, during composition, because composition locals cannot be
    // read inside the plain onClick lambda.
    val haptic = LocalHapticFeedback.current
    // The content description sits on the clickable circle, not on the Image, so screen readers
    // announce one button rather than a separate picture.
    Box(
        modifier = Modifier
            .size(44.dp)
            .maodouGlassCard(CircleShape)
            .clickable(
                role = Role.Button,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                    onOpen()
                },
            )
            .semantics { contentDescription = "背景颜色" },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.home_palette),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            colorFilter = ColorFilter.tint(MaodouColors.navigationBackIcon),
        )
    }
}

@Composable
fun NavigationDashboardBackgroundPicker(
    selectedId: String,
    onSelect: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Without a frosted backdrop, the glass card gets a null layer and an Offset.Zero position.
    val backdrop = LocalFrostedBackdrop.current
    val haptic = LocalHapticFeedback.current
    // The card fills narrow parents but stops growing at 536dp, with a fixed 88dp height.
    Box(
        modifier = modifier
            .widthIn(max = 536.dp)
            .fillMaxWidth()
            .height(88.dp)
            .maodouGlassCard(RoundedCornerShape(24.dp), backdrop?.layer, backdrop?.position ?: Offset.Zero)
            // Swallow taps on the card itself
            .pointerInput(Unit) { detectTapGestures(onTap = {}) },
        contentAlignment = Alignment.TopStart,
    ) {
        // The 56dp end padding keeps swatches clear of the close button's corner. horizontalScroll
        // lets extra swatches scroll instead of being clipped, and selectableGroup presents them
        // to accessibility as one radio set.
        Row(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(start = 20.dp, end = 56.dp)
                .horizontalScroll(rememberScrollState())
                .selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ThemeBackgroundSelection.swatches.forEach { swatch ->
                val selected = swatch.selectionId == selectedId
                // The border is always laid out, transparent when unselected, so selecting never
                // shifts the layout. A 40dp ring around a 32dp fill leaves 4dp per side, 2dp of
                // border plus a 2dp gap.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .border(
                            width = 2.dp,
                            color = if (selected) swatch.color else Color.Transparent,
                            shape = CircleShape,
                        )
                        .selectable(
                            selected = selected,
                            role = Role.RadioButton,
                            onClick = {
                                haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                                onSelect(swatch.selectionId)
                            },
                        )
                        .semantics { contentDescription = swatch.label },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .background(swatch.color, CircleShape),
                    )
                }
            }
        }
        // The close button is placed after the Row, so it draws above the swatches and takes taps
        // where they overlap.
        MaodouCloseButton(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 6.dp, end = 6.dp),
            contentDescription = "关闭背景颜色",
            onClick = onClose,
        )
    }
}
