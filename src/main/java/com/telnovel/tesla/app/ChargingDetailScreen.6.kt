package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouEditIcon
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

private val DetailTitle = MaodouColors.lightBackground.copy(alpha = 0.78f)
private val DetailMuted = MaodouColors.lightBackground.copy(alpha = 0.42f)
private val DetailTextStyle = TextStyle(
  fontFamily = MaodouFonts.text,
  letterSpacing = 0.sp,
  lineHeight = 20.sp,
  platformStyle = PlatformTextStyle(includeFontPadding = false)
)

// Card showing a titled value, an optional battery progress bar and a subtitle;
// the value and the subtitle become tappable when an edit callback is given.
@Composable
private fun DetailMetricCard(
  title: String,
  value: String,
  subtitle: String,
  modifier: Modifier,
  unit: String = "",
  progress: Float? = null,
  targetProgress: Float? = null,
  onEditValue: (() -> Unit)? = null,
  onEditSubtitle: (() -> Unit)? = null
) {
  val haptic = LocalHapticFeedback.current
  val valueClick = onEditValue?.let {
    Modifier.clickable(
      role = Role.Button,
      onClick = {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        it()
      }
    )
  } ?: Modifier
  // The value click comes before the padding, so the whole 156dp card, padding included, opens the
  // value editor. When set, the subtitle row's own click takes taps inside that row.
  Column(
    modifier = modifier
      .height(156.dp)
      .detailGlass()
      .then(valueClick)
      .padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 16.dp)
  ) {
    Column(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
      // Read as one phrase: title "Range", value "250", unit "km" gives "Range 250 km". An empty
      // unit adds no trailing space.
      contentDescription = if (unit.isEmpty()) "$title $value" else "$title $value $unit"
      if (onEditValue != null) {
        // The accessibility action calls the callback directly, without the haptic tap. Returning
        // true reports it handled.
        onClick {
          onEditValue()
          true
        }
      }
    }) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        MaodouText(title, color = DetailTitle, fontSize = 14.sp, lineHeight = 17.sp, fontWeight = FontWeight.Medium, style = DetailTextStyle)
        if (onEditValue != null) {
          MaodouEditIcon(DetailTitle, Modifier.padding(start = 4.dp))
        }
      }
      Spacer(Modifier.height(10.dp))
      DetailValue(value, unit)
    }
    // Weighted spacers push the subtitle to the card bottom. With a progress bar, the two spacers
    // split the free height evenly so the bar sits midway.
    Spacer(Modifier.weight(1f))
    if (progress != null) {
      DetailBatteryProgress(progress, targetProgress)
      Spacer(Modifier.weight(1f))
    }
    val subtitleClick = onEditSubtitle?.let {
      Modifier.clickable(
        role = Role.Button,
        onClick = {
          haptic.performHapticFeedback(HapticFeedbackType.LongPress)
          it()
        }
      )
    } ?: Modifier
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .then(subtitleClick)
        .semantics(mergeDescendants = true) {
          contentDescription = subtitle
          if (onEditSubtitle != null) {
            onClick {
              onEditSubtitle()
              true
            }
          }
        },
      verticalAlignment = Alignment.CenterVertically
    ) {
      // fill = false keeps the text from stretching, so the edit icon sits right after it. The
      // text may shrink to 70% of 13sp, about 9.1sp.
      DetailFittedText(AnnotatedString(subtitle), size = 13f, minScale = 0.7f, weight = FontWeight.Normal, color = DetailMuted, modifier = Modifier.weight(1f, fill = false))
      if (onEditSubtitle != null) {
        MaodouEditIcon(DetailMuted, Modifier.padding(start = 4.dp))
      }
    }
  }
}
