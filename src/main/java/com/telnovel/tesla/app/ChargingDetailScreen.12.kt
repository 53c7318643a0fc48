package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

private val DetailMuted = MaodouColors.lightBackground.copy(alpha = 0.42f)

@Composable
private fun DetailLoading() {
    // Same 220dp height as DetailEmpty, so switching between loading and empty states does not
    // shift the layout.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = MaodouColors.primaryText)
    }
}

@Composable
private fun DetailEmpty() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp),
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(text = "未找到这条充电记录", color = DetailMuted)
    }
}

@Composable
private fun DetailFailure(message: String, retry: () -> Unit) {
    DetailGlassCard {
        DetailFailureBody(message, retry)
    }
}

@Composable
private fun DetailAction(title: String, onClick: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    val actionModifier = Modifier
        .fillMaxWidth()
        .height(48.dp)
        .detailGlass()
    Box(
        modifier = actionModifier.clickable {
            haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
            onClick()
        }.semantics {
            // The Box itself is only clickable, so the Button role and the title as description
            // let screen readers announce it as a named button.
            role = Role.Button
            contentDescription = title
        },
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(text = title, color = MaodouColors.primaryText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}
