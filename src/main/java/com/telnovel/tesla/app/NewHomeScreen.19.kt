package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.util.Locale
import kotlin.math.roundToInt

// Draws the vehicle finder card inside a BoxWithConstraints: a direction graphic,
// a status line, an optional location notice and two action buttons.
@Composable
private fun BoxWithConstraintsScope.vehicleFinderHomeCardContent(
    scale: Float,
    onTap: () -> Unit,
    state: VehicleFinderUiState,
    hasLocation: Boolean,
    onDirectionClick: (Any?) -> Unit,
    isAuthorized: Boolean,
    finderState: VehicleFinderUiState,
    phoneDistance: Double?,
    presentation: FinderPhoneLocationPresentation,
    canOpenLocation: Boolean,
    onLocationClick: () -> Unit,
    actionsDisabled: Boolean,
    onVehicleCommand: (VehicleCommand) -> Unit,
) {
    val graphicWidth = 144.dp * scale
    // Height is capped so about 132dp stays free below the graphic for the status text, notice and
    // buttons, with a 64dp floor. At scale 1 and maxHeight 180dp, width is 144dp and height is
    // min(144, max(48, 64)) = 64dp.
    val graphicHeight = minOf(
        graphicWidth,
        (maxHeight - 132.dp).coerceAtLeast(64.dp),
    )
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .homeClickable(onClick = onTap),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            VehicleFinderDirectionGraphic(
                state = state,
                hasLocation = hasLocation,
                onDirectionClick = onDirectionClick,
                modifier = Modifier
                    .width(graphicWidth)
                    .height(graphicHeight),
            )
            Spacer(modifier = Modifier.height(20.dp))
            // A missing permission and disabled location services both produce the same prompt.
            val phoneLocationNeedsPermission = finderState.phoneLocationAvailability == LocationAvailability.PERMISSION_REQUIRED ||
                finderState.phoneLocationAvailability == LocationAvailability.SERVICE_DISABLED
            // Branch order sets priority: authorization, then loading, then a missing vehicle
            // coordinate (its error message, or a fallback), then phone location access, and only
            // then distance.
            val statusText = when {
                !isAuthorized -> "授权后查看车辆位置"
                finderState.loadState == VehicleFinderLoadState.LOADING -> "正在获取车辆位置…"
                finderState.coordinate == null -> finderState.errorMessage ?: "车辆位置暂不可用"
                phoneLocationNeedsPermission -> "开启手机定位后可显示寻车方向"
                phoneDistance != null && phoneDistance < 1_000 -> "距离车 ${phoneDistance.roundToInt()} 米"
                // Distances of 1000 m or more show as kilometres with one decimal, so 1234 m shows
                // as 1.2. The default locale decides the decimal separator.
                phoneDistance != null -> String.format(Locale.getDefault(), "距离车 %.1f 公里", phoneDistance / 1_000.0)
                else -> presentation.statusText
            }
            // The status line is tappable only when hasLocation and canOpenLocation are both true.
            // Auto-size shrinks it within one line, from 26sp down to 19sp when authorized, or
            // from 18sp down to 13sp otherwise.
            MaodouText(
                text = statusText,
                modifier = Modifier
                    .fillMaxWidth()
                    .homeClickable(hasLocation && canOpenLocation, onLocationClick),
                color = HomeWhite,
                fontSize = if (isAuthorized) 26.sp else 18.sp,
                lineHeight = 32.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = if (isAuthorized) 19.sp else 13.sp,
                    maxFontSize = if (isAuthorized) 26.sp else 18.sp,
                ),
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }
        // The fixed 28dp height keeps the buttons in the same place whether or not a notice is
        // shown.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The notice appears only when authorized and a vehicle coordinate is known.
            presentation.locationNotice
                ?.takeIf { isAuthorized && finderState.coordinate != null }
                ?.let { notice ->
                MaodouText(
                    text = notice,
                    color = HomeWhite.copy(alpha = 0.65f),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons share one enabled flag, and equal weights split the row width evenly.
            FinderActionButton(
                label = "鸣笛",
                iconRes = R.drawable.vehicle_control_honk_vector,
                enabled = !actionsDisabled,
                modifier = Modifier.weight(1f),
                onClick = { onVehicleCommand(honkCommand()) },
            )
            FinderActionButton(
                label = "闪灯",
                iconRes = R.drawable.vehicle_control_flash_lights_vector,
                enabled = !actionsDisabled,
                modifier = Modifier.weight(1f),
                onClick = { onVehicleCommand(flashLightsCommand()) },
            )
        }
    }
}

private val HomeWhite = Color(0xFFF3F3F3)
