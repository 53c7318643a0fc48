package com.telnovel.tesla.app

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

@Composable
private fun SettingsToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    trailingProgress: Boolean = false,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the text take the leftover width, which pushes the spinner and switch
        // to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Font padding is off so the fixed line heights set the text's vertical size.
            MaodouText(
                title,
                color = MaodouColors.primaryText,
                fontWeight = FontWeight.Medium,
                fontSize = 16.sp,
                lineHeight = 20.sp,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
            MaodouText(
                subtitle,
                color = MaodouColors.settingsSecondaryText,
                fontSize = 13.sp,
                lineHeight = 16.sp,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
        // The spinner appears next to the switch; it does not hide it or disable it.
        if (trailingProgress) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaodouColors.secondaryText,
                strokeWidth = 2.dp
            )
        }
        // Title and subtitle are passed in so the switch announces what it controls, not just its
        // state.
        IosSettingsSwitch(checked, enabled, title, subtitle, onCheckedChange)
    }
}

@Composable
private fun IosSettingsSwitch(
    checked: Boolean,
    enabled: Boolean,
    label: String,
    hint: String,
    onCheckedChange: (Boolean) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    // Track is 63dp and thumb 38dp, so 23dp puts the thumb's right edge at 61dp. This leaves the
    // same 2dp inset as the unchecked 2dp offset.
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 23.dp else 2.dp,
        label = "settings-switch-thumb"
    )
    // The switch holds no state of its own. A click only reports !checked, so it does not move
    // until the caller passes the new value back in.
    Box(
        modifier = Modifier
            .width(63.dp)
            .height(28.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(14.dp))
            .background(if (checked) MaodouColors.blueAccent else MaodouColors.primaryText.copy(alpha = 0.35f))
            .clickable(
                enabled = enabled,
                role = Role.Switch,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)
                    onCheckedChange(!checked)
                }
            )
            .semantics(mergeDescendants = true) {
                // A blank hint is dropped so the spoken label doesn't end in a stray comma.
                contentDescription = if (hint.isNotBlank()) "$label, $hint" else label
                stateDescription = if (checked) "开启" else "关闭"
                // This exposes On/Off to accessibility services, alongside the spoken state text
                // set above.
                toggleableState = ToggleableState(checked)
            }
    ) {
        // A thumb 24dp high at y = 2dp centres it in the 28dp track, with 2dp above and below.
        Box(
            modifier = Modifier
                .offset(x = thumbOffset, y = 2.dp)
                .width(38.dp)
                .height(24.dp)
                .shadow(elevation = 1.dp, shape = RoundedCornerShape(12.dp), clip = false)
                .background(MaodouColors.primaryText, RoundedCornerShape(12.dp))
        )
    }
}
