package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.TripSummary
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

private val DetailPrimary = MaodouColors.lightBackground

/**
 * Same colour as DetailPrimary at 35% alpha, used for the small endpoint labels.
 */
private val DetailFaint = DetailPrimary.copy(alpha = 0.35f)

@Composable
private fun TripDetailRouteCard(summary: TripSummary) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .tripDetailGlass()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Order matters: index 0 is the start row and 1 the end row, and tripDetailRouteCardDraw
        // receives that index. Each row takes its minimum intrinsic height, so the fillMaxHeight
        // accent bar spans exactly the text column.
        listOf(
            "起点" to summary.start?.name,
            "终点" to summary.end?.name,
        ).forEachIndexed { index, (place, address) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Accent bar beside each endpoint, drawn per row index
                Canvas(
                    modifier = Modifier.width(8.dp).fillMaxHeight(),
                ) { tripDetailRouteCardDraw(index, this) }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    MaodouText(text = place, fontSize = 12.sp, color = DetailFaint)
                    // A null or blank address falls back to the row label plus a fixed suffix, so
                    // an endpoint row never shows empty text.
                    MaodouText(
                        text = address?.takeUnless { it.isBlank() } ?: "${place}未记录",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = DetailPrimary,
                    )
                }
            }
        }
    }
}
