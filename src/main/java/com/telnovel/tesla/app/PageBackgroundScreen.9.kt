package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouTheme

// Centered message with a pill-shaped action button, sized like a background card.
@Composable
private fun PageBackgroundStatus(
    title: String,
    actionText: String,
    onAction: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(BackgroundCardHeight)
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // TextAlign.Center centers each wrapped line; the column's horizontal alignment only
        // centers the text block as a whole.
        MaodouText(
            text = title,
            color = MaodouColors.secondaryText,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(14.dp))

        // Modifier order matters here: clip precedes background and clickable so the fill and the
        // press ripple stay inside the rounded shape, and padding comes last so the touch target
        // includes the padded area.
        MaodouText(
            text = actionText,
            modifier = Modifier
                .clip(RoundedCornerShape(17.dp))
                .background(MaodouColors.overlayBackground)
                .clickable(role = Role.Button, onClick = onAction)
                .padding(
                    horizontal = 18.dp,
                    vertical = 9.dp
                ),
            color = MaodouColors.primaryText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun PageBackgroundLoading() {
    // Matches the status view's height but has no horizontal padding, since the spinner and short
    // label do not wrap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(BackgroundCardHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaodouColors.primaryText,
            strokeWidth = 1.5.dp
        )
        Spacer(modifier = Modifier.height(12.dp))
        MaodouText(
            text = "正在同步背景…",
            color = MaodouColors.secondaryText,
            fontSize = 12.sp
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun PageBackgroundPreview() {
    MaodouTheme {
        androidx.compose.material3.Text("页面背景")
    }
}

/**
 * Shared by the status and loading views so swapping one for the other keeps the same height and
 * the surrounding layout does not shift.
 */
private val BackgroundCardHeight = 592.dp
