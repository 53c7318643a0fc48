/*
 * Draws two pieces of the dashboard run screen: a tappable pill at the bottom that asks the user
 * to get access, and a title with an optional softer subtitle. The pill reads a
 * DashboardRunUiState and turns a tap into one DashboardRunAction through the onAction callback.
 * It never changes state itself.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText

/**
 * Only state.phase, state.offerAuthorizationBenefit and state.message are read, so changes to
 * other state fields do not change what the pill does.
 */
@Composable
private fun DashboardAccessPrompt(
    state: DashboardRunUiState,
    onAction: (DashboardRunAction) -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // The Box fills the screen, stays above the navigation bar and pins the pill to the bottom
    // center.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 30.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // widthIn before fillMaxWidth caps the pill at 500dp, so on a 900dp-wide screen it is
        // 500dp wide and centered. clickable comes before the inner 24dp padding, so taps on the
        // padded edges also count.
        Row(
            modifier = Modifier
                .widthIn(max = 500.dp)
                .fillMaxWidth()
                .height(50.dp)
                .maodouGlassCard(shape = RoundedCornerShape(25.dp))
                .clickable(
                    role = Role.Button,
                    onClick = remember(haptic, onAction, state) {
                        {
                            // The haptic tick fires before the action is sent, so the user still
                            // feels the tap if the callback leaves the screen.
                            haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                            // Missing authorization opens the authorization flow, otherwise membership.
                            onAction(
                                if (state.phase == DashboardRunPhase.AUTHORIZATION_REQUIRED) {
                                    // The benefit flag from the state is passed with the action as
                                    // it is.
                                    DashboardRunAction.OpenAuthorization(state.offerAuthorizationBenefit)
                                } else {
                                    DashboardRunAction.OpenMembership
                                },
                            )
                        }
                    },
                )
                .padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // contentDescription is null because the icon is only decoration next to the text.
            Image(
                painter = painterResource(R.drawable.vehicle_control_lock_vector),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                colorFilter = ColorFilter.tint(Color.White),
            )
            // A null message falls back to fixed text. Long text is cut to one line with an
            // ellipsis so the 50dp pill keeps its height.
            MaodouText(
                text = state.message ?: "请先完成授权",
                color = Color.White,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Emits its texts without a container, so the caller's layout places them.
 */
@Composable
private fun OverlayTitle(
    title: String,
    message: String?,
) {
    MaodouText(
        text = title,
        color = Color.White,
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
    )
    // A null message shows the title alone, with no empty gap.
    if (message != null) {
        MaodouText(
            text = message,
            color = Color.White.copy(alpha = 0.68f),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}
