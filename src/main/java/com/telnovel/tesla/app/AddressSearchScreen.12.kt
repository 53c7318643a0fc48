package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

private val SearchMuted = MaodouColors.primaryText.copy(alpha = 0.50f)
private val SearchSecondary = MaodouColors.primaryText.copy(alpha = 0.72f)

internal fun openAddressPlace(
    onAction: (AddressSearchAction) -> Unit,
    place: AddressPlace,
) {
    onAction(AddressSearchAction.OpenPlace(place))
}

@Composable
private fun AddressSearchPlaceCard(
    place: AddressPlace,
    showsDistance: Boolean = true,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the 16dp padding is part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .maodouGlassCard(shape = RoundedCornerShape(24.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text the leftover width, so the 72dp badge keeps its full size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            MaodouText(
                text = place.name,
                color = MaodouColors.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank parts are dropped before joining, so the " · " separator never appears doubled
            // or at either end.
            val stationInfo = listOfNotNull(
                place.chargingSummaryText?.takeIf(String::isNotBlank),
                place.parkingPriceText?.takeIf(String::isNotBlank),
                place.parkingAvailabilityText?.takeIf(String::isNotBlank),
            ).joinToString(" · ")
            // When all three parts are null or blank, the joined string is empty and this line is
            // left out rather than shown as an empty row.
            if (stationInfo.isNotEmpty()) {
                MaodouText(
                    text = stationInfo,
                    color = SearchSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            MaodouText(
                text = addressDisplayText(place),
                color = SearchMuted,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The badge is hidden when showsDistance is false or the distance is null, NaN, infinite
        // or negative, so the time estimate and formatters only ever get a finite, non-negative
        // value.
        val distanceMeters = place.distanceMeters?.takeIf {
            showsDistance && it.isFinite() && it >= 0.0
        }
        if (distanceMeters != null) {
            val estimatedMinutes = estimatedAddressTravelMinutes(distanceMeters)
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .background(MaodouColors.primaryText.copy(alpha = 0.10f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Two lines at 20sp line height take about 40sp, which fits inside the 72dp box.
                MaodouText(
                    text = "${formatAddressDuration(estimatedMinutes)}\n${formatAddressDistance(distanceMeters)}",
                    color = MaodouColors.primaryText.copy(alpha = 0.92f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
