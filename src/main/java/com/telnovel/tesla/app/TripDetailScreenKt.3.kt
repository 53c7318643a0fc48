package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.TripSummary
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

private val DetailPrimary = MaodouColors.lightBackground
private val DetailMuted = DetailPrimary.copy(alpha = 0.54f)

// Lays out the driving metric tiles in rows; the tiles per row (1 to 3) follow from the available width.
@Composable
internal fun BoxWithConstraintsScope.TripDetailDrivingCardContent(
    height: Float,
    tiles: List<Triple<String, Int?, String>>,
    summary: TripSummary,
) {
    // Adding one 10dp gap to both sides counts n tiles of 80dp*height with n-1 gaps. For example,
    // height 1 and 270dp width gives 280/90 = 3.1, so 3 columns. The floor of 1 also keeps chunked
    // from getting 0, which it rejects.
    val columns = ((maxWidth + 10.dp) / (80.dp * height + 10.dp))
        .toInt()
        .coerceIn(1, 3)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The last row may hold fewer tiles, and weight(1f) stretches them across the full width.
        tiles.chunked(columns).forEach { rowTiles ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowTiles.forEach { (label, value, field) ->
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Shows "--" when the field is unavailable or the value is null; negative
                        // values display as 0.
                        val text = if (detailDrivingMetricAvailable(summary.availability[field])) {
                            value?.coerceAtLeast(0)?.toString() ?: "--"
                        } else {
                            "--"
                        }
                        // Shrinks from 24sp in 1sp steps down to 12sp so the value stays on one
                        // line.
                        MaodouText(
                            text = text,
                            modifier = Modifier.fillMaxWidth(),
                            color = DetailPrimary,
                            autoSize = TextAutoSize.StepBased(12.sp, 24.sp, 1.sp),
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                        MaodouText(
                            text = label,
                            color = DetailMuted,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}
