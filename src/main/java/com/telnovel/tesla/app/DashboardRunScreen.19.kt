/*
 * Builds the floating controls of the dashboard run screen and turns each tap into a
 * DashboardRunAction passed to the caller's onAction callback, so these functions keep no state of
 * their own. The tap handlers here fire a ContextClick haptic before the callback runs. The back,
 * background and theme buttons are extensions on AnimatedVisibilityScope, so they can only be
 * called inside an animated visibility block.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouFrostedGlass
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

// Floating dashboard controls: back button, demo toggle, background picker and theme picker.

@Composable
private fun AnimatedVisibilityScope.floatingDashboardBackButton(
    feedback: HapticFeedback,
    onAction: (DashboardRunAction) -> Unit
) {
    // An icon-only back button: the haptic fires first, then Exit is sent.
    MaodouBackButton(
        showLabel = false,
        onClick = {
            feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            onAction(DashboardRunAction.Exit)
        }
    )
}

/**
 * A plain function, not a composable, so any click handler can call it; it adds no haptic of its
 * own.
 */
private fun toggleDemoPlayback(
    onAction: (DashboardRunAction) -> Unit
) {
    onAction(DashboardRunAction.ToggleDemoPlayback)
}

@Composable
private fun AnimatedVisibilityScope.floatingDashboardBackgroundButton(
    onNext: () -> Unit
) {
    // onNext is passed straight through, so the background button decides when it runs.
    NavigationDashboardBackgroundButton(onNext)
}

@Composable
private fun AnimatedVisibilityScope.floatingDashboardThemeButton(
    onAction: (DashboardRunAction) -> Unit
) {
    // Wraps OpenThemeCatalog in the no-argument onClick that the picker button expects.
    DashboardThemePickerButton(
        onClick = { onAction(DashboardRunAction.OpenThemeCatalog) }
    )
}

@Composable
private fun DashboardThemePickerButton(
    onClick: () -> Unit
) {
    // Read during composition, because the click lambda runs later, outside composition, where
    // composition locals cannot be read.
    val feedback = LocalHapticFeedback.current
    // Clip comes before border and clickable, so the ripple and the touch area follow the 44dp
    // circle rather than a square.
    MaodouFrostedGlass(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .border(0.5.dp, MaodouColors.subtleBorder, CircleShape)
            .clickable(role = Role.Button, onClick = {
                feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                onClick()
            })
            .semantics { contentDescription = "选择主题" },
        null,
        contentAlignment = Alignment.Center
    ) {
        // The description is null because the semantics on the circle already give the button its
        // label, so the label is not announced twice.
        Icon(
            Icons.Filled.Tune,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(24.dp)
        )
    }
}

@Composable
private fun DashboardControlLabel(
    text: String,
    onClick: () -> Unit
) {
    val feedback = LocalHapticFeedback.current
    // A pill shape: a 22dp radius is half of the 44dp height, so both ends are full semicircles.
    Box(
        modifier = Modifier
            .height(44.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Color.Black.copy(alpha = 0.36f))
            .border(1.dp, Color.White.copy(alpha = 0.22f), RoundedCornerShape(22.dp))
            .clickable {
                // The haptic fires before onClick, so feedback comes even if the action changes
                // the screen.
                feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                onClick()
            }
            .padding(horizontal = 17.dp),
        contentAlignment = Alignment.Center
    ) {
        MaodouText(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
