package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.util.Locale

/**
 * Shared by the kWh unit and the detail line.
 */
private val CurrentChargingMuted = MaodouColors.primaryText.copy(alpha = 0.58f)

/**
 * Shows a status line, a large energy reading with its unit, then an optional type and
 * remaining-time line.
 */
@Composable
private fun CurrentChargingHero(event: ChargingEvent) {
    val typeText = chargingTypeText(event, emptyList())
    // When not charging, the remaining slot repeats the type text, so distinct() below leaves only
    // one copy in the detail line.
    val remainingText = if (event.charging) currentChargingRemaining(event.estimatedEndAt) else typeText
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MaodouText(
            text = currentChargingStatus(event),
            color = MaodouColors.primaryText.copy(alpha = 0.82f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            // One decimal place with Locale.CHINA keeps a '.' separator, so 12.34 shows as "12.3";
            // a null energy shows "--".
            MaodouText(
                text = currentChargingEnergy(event)?.let { "%.1f".format(Locale.CHINA, it) } ?: "--",
                color = MaodouColors.primaryText,
                fontSize = 76.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = MaodouFonts.numeric,
                lineHeight = 80.sp,
                style = MaodouFonts.numericStyle,
            )
            // The row aligns children to the bottom, and the 10dp bottom padding lifts the unit
            // off the large number's bottom edge.
            MaodouText("kWh", modifier = Modifier.padding(start = 7.dp, bottom = 10.dp), color = CurrentChargingMuted, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // Type and remaining time, de-duplicated; the line is omitted when both are blank
        val detailText = listOfNotNull(typeText.takeIf { it.isNotBlank() }, remainingText.takeIf { it.isNotBlank() }).distinct().joinToString(" · ")
        if (detailText.isNotBlank()) {
            MaodouText(
                text = detailText,
                color = CurrentChargingMuted,
                fontSize = 13.sp,
            )
        }
    }
}
