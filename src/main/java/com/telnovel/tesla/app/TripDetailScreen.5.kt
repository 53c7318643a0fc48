package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.Pair

private val DetailPrimary = MaodouColors.lightBackground
private val DetailSecondary = MaodouColors.lightBackground.copy(alpha = .76f)

@Composable
private fun BoxWithConstraintsScope.TripDetailMetricRowContent(
    density: Float,
    values: List<Pair<String, AnnotatedString>>,
) {
    // Fit as many cards of the minimum width per row as there is room for, between one and three.
    val minCardWidth = 100.dp * density
    // A row of n cards with n-1 gaps of 10 dp fits when n*w + (n-1)*10 <= maxWidth, hence the
    // added 10 dp. At 330 dp with 100 dp cards: 340/110 = 3.09, so 3 columns. The lower bound of 1
    // keeps chunked from getting 0, which throws.
    val columns = ((maxWidth + 10.dp) / (minCardWidth + 10.dp)).toInt().coerceIn(1, 3)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // An empty list draws no rows. A short last row stretches its cards, because each takes
        // weight 1.
        values.chunked(columns).forEach { rowValues ->
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowValues.forEach { (label, value) ->
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight()
                            .heightIn(min = 92.dp)
                            .tripDetailGlass(RoundedCornerShape(14.dp))
                            .padding(horizontal = 12.dp, vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
                    ) {
                        MaodouText(label, fontSize = 13.sp, color = DetailSecondary)
                        // The value shrinks in 1 sp steps from 26 down to 18 sp to fit the card
                        // width.
                        MaodouText(value, modifier = Modifier.fillMaxWidth(), fontSize = 26.sp, color = DetailPrimary, fontWeight = FontWeight.Bold, letterSpacing = (-.02).em, autoSize = TextAutoSize.StepBased(minFontSize = 18.sp, maxFontSize = 26.sp, stepSize = 1.sp))
                    }
                }
            }
        }
    }
}
