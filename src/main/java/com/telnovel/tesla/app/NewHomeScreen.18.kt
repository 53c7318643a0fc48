package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText

private val HomeWhite = Color(0xFFF3F3F3)

// Content of the vehicle finder home card: the title row with its optional refresh label,
// followed by the card body.
@Composable
fun ColumnScope.vehicleFinderHomeCardColumn(
    onClick: () -> Unit,
    finderSessionLabel: String?,
    finderCanRefresh: Boolean,
    finderPhonePresent: Boolean,
    finderBusy: Boolean,
    onFinderRefresh: () -> Unit,
    refreshProgress: Float,
    absoluteLocationUiState: VehicleFinderUiState,
    absoluteLocationPreferred: Boolean,
    onAbsoluteLocationSelected: (Any) -> Unit,
    secondaryLocationUiState: VehicleFinderUiState,
    routeDistanceMeters: Double?,
    phoneLocationPresentation: FinderPhoneLocationPresentation,
    showAirConditioner: Boolean,
    onVehicleLocationClick: () -> Unit,
    onSettingsClick: (AirConditioningBinding?) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the title and chevron fill the free width, pushing the session label to
        // the end and widening the tap area.
        Row(
            modifier = Modifier
                .weight(1f)
                .homeClickable(onClick = onClick),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MaodouText(
                text = "寻找车辆",
                color = HomeWhite.copy(0.50f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Canvas(modifier = Modifier.size(8.dp, 12.dp)) {
                val path = Path().apply {
                    // Right-pointing chevron. In the 8x12dp canvas the points fall at about (2,
                    // 1.8), (6, 6) and (2, 10.2) dp.
                    moveTo(size.width * 0.25f, size.height * 0.15f)
                    lineTo(size.width * 0.75f, size.height * 0.50f)
                    lineTo(size.width * 0.25f, size.height * 0.85f)
                }
                drawPath(
                    path = path,
                    color = HomeWhite.copy(0.50f),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        }

        if (finderSessionLabel != null) {
            MaodouText(
                text = finderSessionLabel,
                modifier = Modifier.homeClickable(
                    enabled = finderCanRefresh && finderPhonePresent && !finderBusy,
                    onClick = onFinderRefresh,
                ).semantics(mergeDescendants = false) {
                    // Appends the refresh action to the spoken label, so screen readers announce
                    // what the tap does and not just the session text.
                    contentDescription = "$finderSessionLabel，刷新车辆位置"
                },
                color = HomeWhite.copy(0.50f),
                fontSize = 11.sp,
                maxLines = 1,
            )
        }
    }

    Spacer(Modifier.height(10.dp))

    // weight(1f) gives the body all column height left after the 24dp title row and the 10dp
    // spacer; the BoxWithConstraints scope is handed on so the body can size itself from those
    // bounds.
    BoxWithConstraints(modifier = Modifier
        .fillMaxWidth()
        .weight(1f)) {
        // The body gets only finderCanRefresh as its enabled flag; busy state is passed
        // separately, and phone presence is not passed at all.
        vehicleFinderHomeCardBody(
            progress = refreshProgress,
            onClick = onClick,
            uiState = absoluteLocationUiState,
            prefersAbsoluteLocation = absoluteLocationPreferred,
            onSelectDisplayMode = onAbsoluteLocationSelected,
            isEnabled = finderCanRefresh,
            secondaryUiState = secondaryLocationUiState,
            routeDistanceMeters = routeDistanceMeters,
            phoneLocationPresentation = phoneLocationPresentation,
            showAirConditioner = showAirConditioner,
            onVehicleLocationClick = onVehicleLocationClick,
            finderBusy = finderBusy,
            onSettingsClick = onSettingsClick,
            scope = this,
        )
    }
}
