package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

private val DetailTitle = MaodouColors.lightBackground.copy(alpha = 0.78f)

private val DetailTextStyle = TextStyle(
    fontFamily = MaodouFonts.text,
    letterSpacing = 0.sp,
    lineHeight = 20.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

// Status line with icon and optional detail, followed by the charged energy.
@Composable
private fun DetailHero(session: ChargingEvent, statusDetail: String = "") {
    val status = detailStatusText(session)
    // Incomplete is checked before charging, so a session flagged both ways shows the incomplete
    // icon.
    val icon = when {
        session.incomplete -> R.drawable.charging_detail_incomplete
        session.charging -> R.drawable.charging_detail_active
        else -> R.drawable.charging_detail_complete
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Offset moves only where the row is drawn, not its measured slot, so the 8.dp spacing
        // still counts from the unshifted position and the row sits 10.dp closer to the value.
        Row(
            Modifier.offset(y = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The null description keeps screen readers from announcing the icon separately from
            // the status text.
            Icon(painterResource(icon), null, Modifier.size(20.dp), DetailTitle)
            Spacer(Modifier.width(2.dp))
            MaodouText(
                status,
                color = DetailTitle,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                style = DetailTextStyle
            )
            // With the default empty detail, neither the separator nor the fitted text is shown.
            if (statusDetail.isNotBlank()) {
                MaodouText(" · ", color = DetailTitle, fontSize = 16.sp, style = DetailTextStyle)
                // Only the detail takes weight, so it gets the width left after the icon and
                // status.
                DetailFittedText(
                    AnnotatedString(statusDetail),
                    16f,
                    0.7f,
                    FontWeight.Medium,
                    DetailTitle,
                    Modifier.weight(1f)
                )
            }
        }
        DetailValue(
            formatDetailNumber(session.energyKilowattHours, 1),
            "kWh",
            Modifier.semantics {
                // Screen readers get a labelled energy string for the value.
                contentDescription = "充电量 " + formatDetailMetric(session.energyKilowattHours, "kWh", 1)
            },
            88f,
            20f,
            0.72f,
            FontWeight.Bold,
            MaodouColors.primaryText
        )
    }
}
