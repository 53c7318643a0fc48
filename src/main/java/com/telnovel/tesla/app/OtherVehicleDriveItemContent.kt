/*
 * Renders one drive as a padded column: the start date as a heading, then a three-line summary of
 * distance, moving duration and top speed in the chosen speed unit. The caller supplies the date
 * format, duration formatter and locale. The caller also decides through showDivider whether a
 * thin divider follows the row.
 */
package com.telnovel.tesla.app

import android.icu.text.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.data.OtherVehicleDrive
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import java.util.Date
import java.util.Locale

/**
 * Draws one drive row, with a divider below it unless it is the last drive.
 */
@Composable
internal fun OtherVehicleDriveItem(
    drive: OtherVehicleDrive,
    showDivider: Boolean,
    dateFormat: DateFormat,
    speedUnit: SpeedUnitPreference,
    durationFormatter: OtherVehicleDriveDurationFormatter,
    locale: Locale,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // startDate is wrapped with Date.from because the ICU DateFormat formats a java.util.Date,
        // not an Instant.
        MaodouText(
            text = dateFormat.format(Date.from(drive.startDate)),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            lineHeight = 22.sp,
        )
        // Each label is followed by two spaces and its value, and the three pairs are joined with
        // newlines into one text, so they share one colour, size and line height.
        MaodouText(
            text = stringResource(R.string.driving_trip_distance) + "  " +
                otherVehicleSummaryDistance(drive.distanceKilometers, speedUnit) + "\n" +
                stringResource(R.string.driving_trip_duration) + "  " +
                durationFormatter.format(drive.movingDurationSeconds) + "\n" +
                stringResource(R.string.driving_trip_top_speed) + "  " +
                otherVehicleDrivingSpeed(drive.topSpeedKilometersPerHour, speedUnit, locale),
            color = MaodouColors.secondaryText,
            fontSize = 15.sp,
            lineHeight = 18.sp,
        )
    }
    // The divider is emitted after the Column rather than inside it, so it sits outside the row's
    // vertical padding, inset 16 dp to line up with the text.
    if (showDivider) {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = MaodouColors.secondaryText.copy(alpha = 0.3f),
        )
    }
}
