package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouTheme

/**
 * All panel messages share the section header colour.
 */
private val SectionText = MaodouColors.sectionHeaderText

@Composable
private fun CenterPanelMessage(
    text: String,
    loading: Boolean = false,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        }
        MaodouText(
            text = text,
            modifier = Modifier.padding(top = if (loading) 8.dp else 0.dp),
            color = SectionText,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun AppearanceRetryMessage(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    CenterPanelMessage(
        text = "加载失败，点击重试",
        modifier = modifier.clickable(role = Role.Button, onClick = onRetry)
    )
}

@Preview
@Composable
private fun VehicleAppearancePreview() {
    MaodouTheme {
    }
}
