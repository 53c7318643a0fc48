package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.FlashOn
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.LocationAvailability
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

private fun liveChargingPriceSemantics(
    semantics: SemanticsPropertyReceiver
) {
    semantics.contentDescription = "电价，点按编辑"
}

fun formatHomeChargingPrice(
    unitPrice: Double?
): String {
    // Null, NaN, infinite and negative prices all show as "电价¥0.00" instead of failing or showing
    // a bad figure.
    val normalized = unitPrice?.takeIf {
        it.isFinite() && it >= 0.0
    } ?: return "电价¥0.00"
    // The default locale decides the decimal separator, so 0.5 shows as "电价¥0.50" in some locales
    // and with a comma in others.
    return String.format(Locale.getDefault(), "电价¥%.2f", normalized)
}

fun formatHomeChargingDuration(
    start: Instant?,
    end: Instant?
): String {
    if (start == null || end == null) return "--:--"
    val duration = Duration.between(start, end)
    // An end before the start would give a negative span, which is clamped so the text shows
    // "00:00" rather than negative digits.
    val totalSeconds = duration.seconds.coerceAtLeast(0)
    val totalMinutes = totalSeconds / 60
    // Durations of an hour or more drop the seconds, so 3725 s gives 62 minutes and shows "1 小时 2
    // 分钟".
    return if (totalMinutes >= 60) {
        "${totalMinutes / 60} 小时 ${totalMinutes % 60} 分钟"
    } else {
        String.format(
            Locale.getDefault(),
            "%02d:%02d",
            totalMinutes,
            totalSeconds % 60
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VehicleFinderHomeCard(
    state: VehicleFinderUiState,
    authorized: Boolean,
    membershipExpired: Boolean,
    controlsAuthorized: Boolean,
    controlBusy: Boolean,
    width: Dp,
    maximumLocationAccuracyMeters: Double = 25.0,
    trackingEnabled: Boolean = false,
    requestLocationOnEntry: Boolean = false,
    onPhoneTrackingChanged: (Boolean) -> Unit = {},
    onLocationPermissionResult: (Boolean) -> Unit,
    onRequestPhoneLocation: () -> Unit,
    onOpen: () -> Unit,
    onRefresh: () -> Unit,
    onCommand: (VehicleFinderAction) -> Unit
) {
    val phoneLocationPermissionRequest = rememberFeaturePhoneLocationRequest(
        phoneTrackingEnabled = trackingEnabled,
        phoneLocationAvailability = state.phoneLocationAvailability,
        onPermissionResult = onLocationPermissionResult,
        onLocationRequested = onRequestPhoneLocation,
        requestLocationOnEnable = requestLocationOnEntry
    )
    // A denied permission and disabled location services both surface as needing permission, so
    // the same prompt covers both.
    val phoneLocationFailure = state.phoneLocationAvailability ==
        LocationAvailability.PERMISSION_REQUIRED ||
        state.phoneLocationAvailability == LocationAvailability.SERVICE_DISABLED
    // The order sets priority: an expired membership is reported even when the user is also
    // unauthorized, and the loading text appears only for an authorized, active member.
    val statusLabel = when {
        membershipExpired -> "会员已过期"
        !authorized -> "授权后可用"
        state.loadState == VehicleFinderLoadState.LOADING -> "更新中"
        else -> state.updatedAtLabel
    }
    val phoneLocationPresentation =
        rememberFinderPhoneLocationPresentation(
            phoneTrackingEnabled = trackingEnabled,
            availability = state.phoneLocationAvailability,
            phoneLocation = state.phoneLocation,
            phoneLocationQuality = state.phoneLocationQuality,
            maximumAccuracyMeters = maximumLocationAccuracyMeters
        )
    val phoneLocation = phoneLocationPresentation.displayFix
    // A map reference coordinate, set while a draft is being placed, takes precedence over the
    // vehicle coordinate when bearing and distance are measured.
    val phoneDirection = finderPhoneDirection(
        phoneLocation = phoneLocation,
        referenceCoordinate = state.mapReferenceCoordinate
            ?: state.coordinate
    )
    // Bearing and distance are measured from the fix chosen for display, not from the raw phone
    // location, so the card and the board agree on one fix.
    val finderState = state.copy(
        phoneLocation = phoneLocation,
        phoneDirectionDegrees = phoneDirection?.first,
        distanceMeters = phoneDirection?.second
    )
    // A NaN, infinite or negative distance becomes null so the board gets no value rather than a
    // bad one.
    val distanceMeters = finderState.distanceMeters?.takeIf {
        it.isFinite() && it >= 0.0
    }
    // Text scales with screen width relative to a 390dp reference.
    val scale = (LocalConfiguration.current.screenWidthDp / 390f).coerceIn(0.88f, 1.12f)
    HomeGlassCard(
        width = width,
        onOpen = onOpen,
        contentPadding = PaddingValues(16.dp)
    ) {
        // The context is read here during composition because the route-map callback runs outside
        // composition, where LocalContext cannot be read.
        val context = LocalContext.current
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .homeRipple(
                            role = Role.Button,
                            contentDescription = "车辆查车",
                            onClick = onOpen
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        Text(
                            "车辆查车",
                            fontSize = homeScaledSp(18f, scale),
                            lineHeight = homeScaledSp(24f, scale),
                            color = Color.White,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )
                        HomeText(
                            statusLabel,
                            color = TeslaPanelTokens.TextSecondary,
                            fontSize = homeScaledSp(12f, scale),
                            lineHeight = homeScaledSp(18f, scale),
                            maxLines = 1
                        )
                    }
                    HomeIcon(
                        icon = Icons.Rounded.ChevronRight,
                        contentDescription = "进入车辆查车",
                        tint = TeslaPanelTokens.TextTertiary,
                        modifier = Modifier.size(18.dp)
                    )
                }
                VehicleFinderActionChip(
                    icon = Icons.Rounded.Refresh,
                    width = core.designsystem.component.TeslaGlassChipWidth.Wide,
                    loading = state.inFlightAction == VehicleFinderAction.Refresh ||
                        state.loadState == VehicleFinderLoadState.LOADING,
                    hapticEnabled = false,
                    enabled = authorized && !controlBusy,
                    onClick = onRefresh
                )
                VehicleFinderActionChip(
                    icon = Icons.Rounded.Lightbulb,
                    width = core.designsystem.component.TeslaGlassChipWidth.Wide,
                    loading = state.inFlightAction.isLightsAction(),
                    enabled = controlsAuthorized && !controlBusy,
                    onClick = {
                        onCommand(
                            if (state.inFlightAction == VehicleFinderAction.HonkHorn ||
                                state.inFlightAction == VehicleFinderAction.HonkAndFlash
                            ) {
                                VehicleFinderAction.StopLights
                            } else {
                                state.selectedLightCommand
                            }
                        )
                    }
                )
            }
            VehicleFinderCoordinateBoard(
                coordinate = state.displayedCoordinate,
                loading = state.loadState == VehicleFinderLoadState.LOADING,
                updatedAtLabel = statusLabel,
                referenceName = state.referenceName,
                distanceMeters = distanceMeters,
                isDraft = state.mapReferenceCoordinate != null,
                phoneTrackingEnabled = trackingEnabled,
                phoneLocation = phoneLocation,
                phoneLocationStatus = phoneLocationPresentation.statusText,
                phoneLocationRefreshing = phoneLocationPresentation.isRefreshing,
                phoneLocationNeedsPermission = phoneLocationFailure,
                onPhoneTrackingChanged = { enabled ->
                    if (enabled) {
                        // Tracking is reported as enabled only when it is off, but the permission
                        // and location request runs on every enable.
                        if (!trackingEnabled) {
                            onPhoneTrackingChanged(true)
                        }
                        phoneLocationPermissionRequest()
                    } else {
                        onPhoneTrackingChanged(false)
                    }
                },
                onOpenRouteMap = { origin, destination ->
                    context.openVehicleRouteInMap(origin, destination)
                },
                onRequestPhoneLocation = {
                    phoneLocationPermissionRequest()
                },
                onRequestLocationPermission = {
                    phoneLocationPermissionRequest()
                }
            )
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                maxItemsInEachRow = 3
            ) {
                VehicleFinderActionChip(
                    icon = Icons.Rounded.FlashOn,
                    label = "闪灯",
                    loading = state.inFlightAction == VehicleFinderAction.HonkAndFlash ||
                        state.inFlightAction == VehicleFinderAction.StopLights,
                    correctionButtonEnabled = controlsAuthorized &&
                        !controlBusy,
                    correctionBadgeContent = { material ->
                    BatteryCorrectionSizeBadge(
                        correctionSize = material.correctionSize,
                        selectedLabel = material.selectedLabel,
                        loading = material.loading,
                        hapticEnabled = false,
                        onSizeSelected = material.onSizeSelected
                    )
                },
                    selectedCorrectionSize = state.batteryCorrection.batteryDamageSize,
                    lightsExpanded = state.batteryCorrectionExpanded ||
                        state.inFlightAction.isLightsAction(),
                    onSelectedCorrectionSizeChanged = { size ->
                        onCommand(
                            size
                                .findBatteryCorrectionAction()
                                .inFlightAction
                        )
                    },
                    enabled = controlsAuthorized && !controlBusy,
                    onCorrectionTrailingClick = {
                        onCommand(VehicleFinderAction.ToggleBatteryCorrectionExpanded)
                    },
                    onClick = {
                        onCommand(
                            state.inFlightAction.findBatteryCorrectionAction()
                        )
                    }
                )
                VehicleFinderActionChip(
                    icon = Icons.Rounded.LockOpen,
                    label = "解锁",
                    loading = state.inFlightAction == VehicleFinderAction.Unlock,
                    enabled = controlsAuthorized && !controlBusy,
                    onClick = { onCommand(VehicleFinderAction.Unlock) }
                )
                VehicleFinderActionChip(
                    icon = Icons.Rounded.Lock,
                    label = "上锁",
                    loading = state.inFlightAction == VehicleFinderAction.Lock,
                    enabled = controlsAuthorized && !controlBusy,
                    onClick = { onCommand(VehicleFinderAction.Lock) }
                )
            }
        }
    }
}
