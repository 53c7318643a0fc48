package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.TripSummary
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * Secondary text is the primary detail colour at 76% opacity, so it follows any change to
 * DetailPrimary.
 */
private val DetailSecondary = DetailPrimary.copy(alpha = 0.76f)

@Composable
private fun TripDetailTopBar(
    onBack: () -> Unit,
    shareEnabled: Boolean,
    onShare: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.width(52.dp)) {
            MaodouBackButton(onClick = onBack)
        }
        MaodouText(
            text = "行程详情",
            modifier = Modifier.weight(1f),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // This spacer mirrors the 52.dp box around the back button, so the weighted title is
        // centred on the whole bar rather than on the space after the button. Change both widths
        // together.
        Spacer(modifier = Modifier.width(52.dp))
    }
}

@Composable
private fun TripDetailDateTitle(summary: TripSummary) {
    // The title shows the trip's start and end as one range.
    MaodouText(
        text = detailDateRange(summary.startedAt, summary.endedAt),
        color = DetailSecondary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
    )
}
