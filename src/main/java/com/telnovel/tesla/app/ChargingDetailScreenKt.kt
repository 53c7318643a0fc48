package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

/**
 * Shared by detailGlass so every detail card has the same 16dp corners.
 */
private val DetailShape = RoundedCornerShape(16.dp)

/**
 * Font padding is off so the 20sp line height alone sets the text's vertical size.
 */
private val DetailTextStyle = TextStyle(
    fontFamily = MaodouFonts.text,
    letterSpacing = 0.sp,
    lineHeight = 20.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

@Composable
private fun DetailNavigationBar(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    Box(modifier = modifier.fillMaxWidth().height(52.dp)) {
        // The click lambda is remembered per haptic and onBack, so the button gets the same
        // instance across recompositions until either changes.
        MaodouBackButton(
            lightStyle = true,
            onClick = remember(haptic, onBack) {
                {
                    // Feedback fires before onBack, so it still plays when going back removes this
                    // screen.
                    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                    onBack()
                }
            },
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp),
        )
        // Centred on the full bar rather than placed after the back button, so the title stays
        // mid-screen whatever the button's width.
        MaodouText(
            text = "充电详情",
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.align(Alignment.Center),
            style = DetailTextStyle,
        )
    }
}

@Composable
private fun DetailBackground(
    preference: PageBackgroundPreference,
    content: @Composable () -> Unit,
) {
    SelectedPageBackgroundSurface(
        preference = preference,
        modifier = Modifier.fillMaxSize(),
    ) {
        content()
    }
}

@Composable
private fun Modifier.detailGlass(): Modifier = maodouGlassCard(
    shape = DetailShape,
)
