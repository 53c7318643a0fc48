package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import com.telnovel.tesla.R
import com.telnovel.tesla.data.EmptyChargingRepository
import com.telnovel.tesla.data.EmptyTripRepository
import com.telnovel.tesla.data.PreviewThemeDataRepository
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.ui.theme.MaodouTheme
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.VehiclePairingState
import java.time.Instant

/**
 * Non-interactive, background-only render of the signed-out home shell, shown behind the legal
 * consent sheet. The state is built once and never changes.
 */
@Composable
fun LegalConsentHomeBackground() {
    // remember keeps this single instance across recompositions, so the backdrop never rebuilds
    // its state.
    val state = remember {
        AppUiState(
            destination = AppDestination.HOME,
            teslaProducts = emptyList(),
            account = AccountSnapshot(status = AccountStatus.DISCONNECTED, null, null, emptySet(), emptySet(), false, null, null),
            teslaSnapshots = emptyList(),
            vehicleData = null,
            isWaking = true,
            isSendingCommand = false,
            liveSocInfo = null,
            hasEnsuredFleetTelemetry = false,
            membership = MembershipSnapshot(MembershipState.ACTIVE),
            membershipPlans = null,
            themeData = PreviewThemeDataRepository().themeData.value,
            mileageData = EmptyTripRepository().aggregate.value,
            chargingHistory = EmptyChargingRepository().summary.value,
            localSettings = LocalSettingsSnapshot(
                pageBackground = PageBackgroundPreference(optionId = "asset-01")
            ),
            cabinTemperatureRefreshExpirationEpochSeconds = 0.0,
            teslaOAuthUiState = TeslaOAuthUiState.IDLE,
            teslaOAuthMessage = null,
            addressSearchUiState = AddressSearchUiState(),
            addressDetailMapUiState = AddressDetailMapUiState(),
            addressTeslaSendState = AddressTeslaSendState.Idle,
            bluetoothAvailability = BluetoothAvailability.READY,
            vehiclePairingState = VehiclePairingState.Idle,
            vehiclePairingMessage = null,
            pairedVehicleVin = null,
            isVehicleKeyPaired = false,
            vehicleControlMessage = null,
            vehicleControlExecutionState = VehicleControlExecutionState.Idle,
            homeCards = HomeCardsUiState(),
        )
    }
    Box(
        // Purely decorative backdrop - announce nothing to TalkBack.
        modifier = Modifier.fillMaxSize().clearAndSetSemantics { },
        contentAlignment = Alignment.TopStart,
    ) {
        // Children of a Box draw in order, so this image sits beneath the home screen and the tab
        // bar. Crop fills the box and keeps the aspect ratio.
        Image(
            painter = painterResource(R.drawable.page_background01),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // All callbacks are no-ops. onChargingAction must still return a Boolean, hence the false.
        NewHomeScreen(
            state = state,
            onNavigate = {},
            onVehicleControl = {},
            onChargingAction = { false },
            onCabinTemperatureChange = { _, _ -> },
            onConnectTesla = {},
            onOpenVehicle = {},
            onBatteryCapacityRequest = {},
            onVehicleFinderAction = {},
            onPageBackgroundSelected = {},
        )
        // Drawn last so it overlays the home content at the bottom edge.
        FloatingHomeTabBar(
            selected = AppDestination.HOME,
            onSelected = {},
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

@PreviewScreenSizes
@Preview(showBackground = true)
@Composable
private fun NewHomeShellIosParityPreview() = MaodouTheme { LegalConsentHomeBackground() }

/**
 * The order matches value1..value4 and the labels front-left, front-right, rear-left, rear-right,
 * so keep the two in step.
 */
private val tirePressureWarningTestState = listOf(3.1, 3.2, 3.3, 2.9)

@Preview(name = "Tire Pressure - Warning", widthDp = 430, showBackground = true)
@Composable private fun TirePressureCardPreview() = MaodouTheme {
    TirePressureCard(
        snapshot = TeslaVehicleSnapshot(value1 = "3.1", value2 = "3.2", value3 = "3.3", value4 = "2.9", pref1 = "bar"),
        label = "胎压",
        leftLabel = "左前",
        rightLabel = "右前",
        leftRearLabel = "左后",
        rightRearLabel = "右后",
        glass = true,
        type = FlowCardType.TIRE_PRESSURE,
        tireColor = Brush.linearGradient(listOf(lerp(StyleParameters.colors(glass = true)[3], Color.Red, 0.8f).copy(alpha = 0.3f), StyleParameters.colors(glass = true)[3].copy(alpha = 0.1f))),
        snapshotMissing = false,
        pressureState = testTirePressureState(tirePressureWarningTestState),
    )
}

private val batteryHealthTestData = BatteryHealthData(
    actualEnergyAked = 72_840.0,
    capacitySampleList = (0..300).mapIndexed { index, value ->
        listOf(value.toDouble(), 74_000.0 - index * 8.0 + index % 5 * 90.0)
    },
    latestRatedRange = BatteryRatedRangeSample(
        date = Instant.now(),
        rangeAt100Percent = 652,
        estimatedBatteryRange = 540,
        idealBatteryRange = 545,
    ),
)

@Preview(name = "Battery Health", widthDp = 320, showBackground = true)
@Composable private fun BatteryHealthCardPreview() = MaodouTheme {
    BatteryHealthCard(data = batteryHealthTestData, label = "电池健康", glass = true)
}

/**
 * Only the charging stats are set, and every other field keeps its default.
 */
private val liveChargingTestState = AppUiState(
    chargingStats = TeslaChargingStats(
        stateTitle = "充电中",
        socAdded = "26%",
        energyAdded = "42.5千瓦时",
        voltage = "403V",
        currentA = "66A",
        power = "26.1千瓦",
        rate = "17.5公里/分钟",
        range = "312公里",
        timeRemaining = "1小时08分钟",
    ),
)

@Preview(name = "Live Charging", widthDp = 680, showBackground = true)
@Composable private fun LiveChargingCardPreview() = MaodouTheme {
    // remember keeps the geometry from being recomputed on each recomposition.
    val geometry = remember { newHomeCardGeometry(2, 2) }
    LiveChargingCard(
        state = liveChargingTestState,
        theme = StyleParameters.colors(glass = true),
        posterImageState = rememberIosPatternImageState(),
        geometry = geometry,
    )
}
