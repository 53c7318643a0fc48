package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

private val SectionText = MaodouColors.sectionHeaderText

@Composable
private fun ActionButton(label: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .fillMaxHeight()
            .alpha(if (enabled) 1f else 0.42f)
            .clip(RoundedCornerShape(12.dp))
            .background(MaodouColors.lightBackground)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Dropping font padding lets the 24sp line box center the label vertically.
        MaodouText(label, color = MaodouColors.darkText, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, style = TextStyle(fontFamily = MaodouFonts.text, lineHeight = 24.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)))
    }
}

@Composable
private fun StatusPill(title: String, detail: String? = null, action: String? = null, onAction: () -> Unit = {}) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MaodouColors.appearanceLoadingBackground)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MaodouText(title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        // With detail and action both null, the pill shows only the title.
        if (detail != null) {
            MaodouText(detail, color = SectionText, fontSize = 10.sp, textAlign = TextAlign.Center)
        }
        if (action != null) {
            // Padding follows clickable, so the 4dp margin around the text also takes taps.
            MaodouText(action, modifier = Modifier.clickable(onClick = onAction).padding(4.dp), color = Color.White, fontSize = 12.sp)
        }
    }
}
