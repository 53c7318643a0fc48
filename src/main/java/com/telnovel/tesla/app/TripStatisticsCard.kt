/*
 * Draws a glass card whose header puts a bold title beside a one-line total, with the numbers in
 * the total enlarged, and shows the caller's content below. The total's scale is recomputed only
 * when the width, texts, density or style change; totalText then builds the styled total at that
 * scale.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.measureMaodou

/**
 * Matches digit runs joined by single dots or commas, so "1,234.5" becomes one enlarged span while
 * units and words stay small.
 */
private val TripStatisticNumbers = Regex("""\p{Nd}+(?:[.,]\p{Nd}+)*""")

@Composable
fun TripStatisticsCard(
  title: String,
  total: String,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit
) {
  val shape = RoundedCornerShape(16.dp)
  val titleColor = MaodouColors.lightBackground
  // Tabular figures give every digit the same width, and dropping font padding keeps measured
  // widths and baselines tight.
  val body = LocalTextStyle.current.copy(
    fontFeatureSettings = "tnum",
    letterSpacing = 0.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false)
  )
  val textMeasurer = rememberTextMeasurer()
  val density = LocalDensity.current
  Column(
    modifier = modifier
      .fillMaxWidth()
      .maodouGlassCard(shape)
      .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 14.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
      // Shrink the total in 2% steps until it fits beside the title, down to 72%.
      val totalStyle = remember(maxWidth, title, total, density, body, textMeasurer) {
        val titleWidth = textMeasurer.measureMaodou(title, body.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold)).size.width
        // The space left for the total is the box width minus the 2dp spacer and the title's
        // width. A title wider than the card makes this negative, so no step fits.
        val available = with(density) { (maxWidth - 2.dp).toPx() - titleWidth }
        (0..14)
          .asSequence()
          .map { step -> totalText(total, 1.0f - step * 0.02f) }
          .firstOrNull {
            textMeasurer.measureMaodou(it, body, softWrap = false, maxLines = 1).size.width <= available
          }
          ?: totalText(total, 0.72f)
      }
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        MaodouText(
          title,
          Modifier.alignByBaseline(),
          color = titleColor,
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          style = body
        )
        Spacer(Modifier.width(2.dp))
        // Baseline alignment lines the 14sp title up with the larger total, and the weight gives
        // the total exactly the width left over.
        MaodouText(
          totalStyle,
          Modifier.alignByBaseline().weight(1f),
          color = titleColor,
          style = body.copy(lineHeight = 38.sp),
          softWrap = false,
          maxLines = 1
        )
      }
    }
    Spacer(Modifier.height(8.dp))
    content()
  }
}

private fun totalText(total: String, scale: Float) = buildAnnotatedString {
  // The whole string is styled at 14sp times scale, then each number range is overridden at 32sp
  // times scale. At step 3 (scale 0.94) that gives 13.16sp and 30.08sp. The end index is
  // range.last plus one because addStyle's end is exclusive.
  withStyle(SpanStyle(fontSize = (14f * scale).sp, fontWeight = FontWeight.Bold)) { append(total) }
  for (result in TripStatisticNumbers.findAll(total)) {
    addStyle(
      SpanStyle(fontSize = (32f * scale).sp, fontWeight = FontWeight.ExtraBold),
      result.range.first,
      result.range.last + 1
    )
  }
}
