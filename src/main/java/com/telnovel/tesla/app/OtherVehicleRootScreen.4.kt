package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
private fun OtherVehicleRootScreenContent(
    viewModel: OtherVehicleViewModel,
    activeRunId: String?,
    onRouteSelected: (AppRoute) -> Unit,
    onAppDestinationSelected: (AppDestination) -> Unit
) {
    // Collection follows the lifecycle, so state updates pause while the screen is below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val systemDestination = LocalAppSurfaceDestination.current
    // This is rebuilt on every recomposition. The caller is always notified. When no surface
    // destination is provided, the view model is not told.
    val selectAppDestination = { destination: AppDestination ->
        onAppDestinationSelected(destination)
        systemDestination?.let { viewModel.selectDestination(it, destination) }
    }
    when (val state = uiState) {
        // Only this layout shows a spinner. The landscape variant draws nothing while loading.
        OtherVehicleUiState.Loading -> LoadingScreen()
        is OtherVehicleUiState.Failure -> OtherVehicleFailureScreen(
            title = state.title,
            message = state.description,
            onRetry = viewModel::retry
        )

        is OtherVehicleUiState.Ready -> OtherVehicleReadyScreen(
            state = state,
            viewModel = viewModel,
            activeRunId = activeRunId,
            onRouteSelected = onRouteSelected,
            onAppDestinationSelected = selectAppDestination
        )
    }
}

@Composable
private fun OtherVehicleReadyScreen(
    state: OtherVehicleUiState.Ready,
    viewModel: OtherVehicleViewModel,
    activeRunId: String?,
    onRouteSelected: (AppRoute) -> Unit,
    onAppDestinationSelected: (AppDestination) -> Unit
) {
    // The sheet-driving values are read from the Ready state passed in. The tab handler below is
    // what HomeRoute receives as onAppDestinationSelected.
    val activeSettingsDevice = state.activeSettingsDevice
    val canReplaceAuthorizedDevice = state.authorizedDevices.isNotEmpty()
    // A second tap on HOME while HOME is already selected acts as the primary action. With no
    // active device it opens the settings entry step. With no active run it opens the dashboard
    // route. Otherwise it opens the dashboard run with demo off. Any other tap just changes the
    // destination.
    val selectDestination = remember(state.selectedAppDestination, onAppDestinationSelected, state.activeDevice) {
        { destination: AppDestination ->
            onAppDestinationSelected(destination)
            // This compares against selectedAppDestination, not displayDestination, which is what
            // picks the screen below.
            if (destination == AppDestination.HOME && state.selectedAppDestination == AppDestination.HOME) {
                when {
                    state.activeDevice == null -> viewModel.openSettings(OtherVehicleSettingsStep.ENTRY)
                    activeRunId == null -> onRouteSelected(
                        AppRoute.DashboardRun(themeId = OtherVehicleDashboardAgent.RUN_ID)
                    )
                    else -> onRouteSelected(
                        AppRoute.DashboardRun(
                            themeId = OtherVehicleDashboardAgent.RUN_ID,
                        )
                    )
                }
            } else {
                // The callback above has already run by this point, and so has the two-argument
                // selectDestination when a surface destination is present. This one-argument call
                // comes last.
                viewModel.selectDestination(destination)
            }
        }
    }
    // The test tag marks the ready state. The landscape layout uses the same tag, so lookups by
    // tag work in either orientation.
    Box(Modifier.fillMaxSize().testTag("other_vehicle_ready")) {
        when (state.displayDestination) {
            AppDestination.HOME -> HomeRoute(
                selectedDevice = activeSettingsDevice,
                hasAuthorizedDevice = canReplaceAuthorizedDevice,
                onConnectSelectedDevice = { device ->
                    viewModel.selectAuthorizedDevice(device)
                    viewModel.openSettings(OtherVehicleSettingsStep.TOKEN_SETUP)
                },
                onAddDevice = { viewModel.openSettings(OtherVehicleSettingsStep.ENTRY) },
                onStartPairing = { viewModel.openSettings(OtherVehicleSettingsStep.TOKEN_SETUP) },
                onOpenAuthorizedDevices = { onRouteSelected(AppRoute.ObdConnection) },
                onAppDestinationSelected = selectDestination
            )
            AppDestination.DASHBOARD_THEMES -> DashboardThemesRoute(
                onBack = { selectDestination(AppDestination.HOME) },
                onOpenPreview = {
                    onRouteSelected(AppRoute.DashboardRun(runId = it, demo = true))
                },
                onAppDestinationSelected = selectDestination
            )
            AppDestination.DATA -> DataRoute(
                activeDevice = activeSettingsDevice,
                onBack = { selectDestination(AppDestination.HOME) },
                onOpenSettings = { viewModel.openSettings(OtherVehicleSettingsStep.ENTRY) },
                onAppDestinationSelected = selectDestination
            )
            AppDestination.PROFILE -> ProfileRoute(
                onBack = { selectDestination(AppDestination.HOME) },
                onAppDestinationSelected = selectDestination
            )
        }
        // The sheet comes after the destination content in the same Box, so it is drawn over it.
        // It shows whenever settingsRequest is non-null, until dismissSettings runs.
        if (state.settingsRequest != null) {
            OtherVehicleSettingsSheet(
                state = state,
                onDismiss = viewModel::dismissSettings,
                onAuthorize = viewModel::authorize,
                onOpenScanner = viewModel::openScanner,
                onCloseScanner = viewModel::closeScanner,
                onScanResult = viewModel::authorizeScanResult,
                onSelectDevice = viewModel::selectAuthorizedDevice
            )
        }
    }
}

@Composable
private fun OtherVehicleFailureScreen(
    title: String,
    message: String,
    onRetry: () -> Unit
) {
    // Both layouts give the failure screen this tag.
    FailureScreen(
        title = title,
        message = message,
        onRetry = onRetry,
        modifier = Modifier.testTag("other_vehicle_failure")
    )
}

@Composable
private fun LoadingScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
private fun OtherVehicleLandscapeRootScreenContent(
    viewModel: OtherVehicleViewModel,
    activeRunId: String?,
    onRouteSelected: (AppRoute) -> Unit,
    onAppDestinationSelected: (AppDestination) -> Unit
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val systemDestination = LocalAppSurfaceDestination.current
    // Remembered so the lambda keeps its identity across recompositions. Callers get a new one
    // only when a key changes.
    val selectAppDestination = remember(
        onAppDestinationSelected,
        systemDestination,
        viewModel
    ) {
        { destination: AppDestination ->
            onAppDestinationSelected(destination)
            systemDestination?.let { selected ->
                viewModel.selectDestination(selected, destination)
            }
            // The explicit Unit makes this lambda's type (AppDestination) -> Unit whatever
            // selectDestination returns. Without it, the result of ?.let would become the return
            // type.
            Unit
        }
    }
    val failure = uiState as? OtherVehicleUiState.Failure
    if (failure != null) {
        FailureScreen(
            title = failure.title,
            message = failure.description,
            onRetry = viewModel::retry,
            modifier = Modifier.testTag("other_vehicle_failure")
        )
        return
    }
    // Loading, or any other non-Ready state, returns here without drawing anything.
    val ready = uiState as? OtherVehicleUiState.Ready ?: return
    val activeSettingsDevice = ready.activeSettingsDevice
    val canReplaceAuthorizedDevice = ready.authorizedDevices.isNotEmpty()
    // The trailing Unit in these handlers fixes their return type to Unit so they match the
    // callback parameters.
    val onAddDevice = remember(viewModel) {
        { viewModel.openSettings(OtherVehicleSettingsStep.ENTRY); Unit }
    }
    val onStartPairing = remember(viewModel) {
        { viewModel.openSettings(OtherVehicleSettingsStep.TOKEN_SETUP); Unit }
    }
    val onOpenAuthorizedDevices = remember(onRouteSelected) {
        { onRouteSelected(AppRoute.ObdConnection); Unit }
    }
    val onConnectSelectedDevice = remember(activeSettingsDevice, viewModel) {
        { device: TeslaSettingsDevice? -> viewModel.selectAuthorizedDevice(device); viewModel.openSettings(OtherVehicleSettingsStep.TOKEN_SETUP); Unit }
    }
    val onOpenThemePreview = remember(onRouteSelected) {
        { runId: String -> onRouteSelected(AppRoute.DashboardRun(runId = runId, demo = true)) }
    }
    val onOpenDeviceSettings = remember(viewModel) {
        { viewModel.openSettings(OtherVehicleSettingsStep.ENTRY) }
    }

    Box(Modifier.fillMaxSize().testTag("other_vehicle_ready")) {
        Row(Modifier.fillMaxSize()) {
            // Themes fills the Row directly, outside the Box that hosts the settings sheet. So the
            // sheet is never drawn over the themes screen in this layout.
            if (ready.displayDestination == AppDestination.DASHBOARD_THEMES) {
                DashboardThemesRoute(
                    onBack = { selectAppDestination(AppDestination.HOME) },
                    onOpenPreview = onOpenThemePreview,
                    onAppDestinationSelected = selectAppDestination,
                    embedded = false,
                    activeDestination = ready.displayDestination,
                    onPrimaryAction = { selectAppDestination(AppDestination.HOME) },
                    includeNavigationRail = true,
                    modifier = Modifier.weight(1f)
                )
            } else {
                // Tapping HOME while already on HOME opens settings without a device, otherwise the dashboard run.
                val primaryAction = remember(ready.selectedAppDestination, selectAppDestination, ready.activeDevice) {
                    { destination: AppDestination ->
                        if (destination == AppDestination.HOME && ready.selectedAppDestination == AppDestination.HOME) {
                            if (ready.activeDevice == null) {
                                viewModel.openSettings(OtherVehicleSettingsStep.ENTRY)
                            } else {
                                // Unlike the portrait handler, this ignores activeRunId. It always
                                // opens a run with this fixed id.
                                onRouteSelected(AppRoute.DashboardRun(runId = "navigation-dashboard"))
                            }
                        } else {
                            selectAppDestination(destination)
                        }
                        // This keeps the lambda's return type Unit across both branches.
                        Unit
                    }
                }
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    when (ready.displayDestination) {
                        AppDestination.HOME -> HomeRoute(
                            selectedDevice = activeSettingsDevice,
                            hasAuthorizedDevice = canReplaceAuthorizedDevice,
                            onConnectSelectedDevice = onConnectSelectedDevice,
                            onAddDevice = onAddDevice,
                            onStartPairing = onStartPairing,
                            onOpenAuthorizedDevices = onOpenAuthorizedDevices,
                            onAppDestinationSelected = selectAppDestination,
                            embedded = false,
                            activeDestination = ready.displayDestination,
                            onPrimaryAction = primaryAction,
                            includeNavigationRail = true
                        )
                        // This branch is never reached, because DASHBOARD_THEMES is handled before
                        // this Box.
                        AppDestination.DASHBOARD_THEMES -> Unit
                        AppDestination.DATA -> DataRoute(activeDevice = activeSettingsDevice, onBack = { selectAppDestination(AppDestination.HOME) }, onOpenSettings = onOpenDeviceSettings, onAppDestinationSelected = selectAppDestination, embedded = false, activeDestination = ready.displayDestination, onPrimaryAction = { selectAppDestination(AppDestination.HOME) }, includeNavigationRail = true)
                        AppDestination.PROFILE -> ProfileRoute(onBack = { selectAppDestination(AppDestination.HOME) }, onAppDestinationSelected = selectAppDestination, embedded = false, activeDestination = ready.displayDestination, onPrimaryAction = { selectAppDestination(AppDestination.HOME) }, includeNavigationRail = true)
                    }
                    // The sheet is drawn after the content so it stacks on top. It appears only
                    // for non-theme destinations.
                    if (ready.settingsRequest != null) OtherVehicleSettingsSheet(ready, viewModel::dismissSettings, viewModel::authorize, viewModel::openScanner, viewModel::closeScanner, viewModel::authorizeScanResult, viewModel::selectAuthorizedDevice)
                }
            }
        }
    }
}

/**
 * The rail is 56dp wide with 6dp padding, which leaves exactly 44dp for each 44dp cell. A 28dp
 * corner radius is half of 56, giving fully rounded ends.
 */
@Composable
private fun OtherVehicleTabRail(
    selected: AppDestination,
    onSelect: (AppDestination) -> Unit,
    modifier: Modifier
) {
    MaodouGlassCard(
        modifier = modifier.width(56.dp),
        shape = RoundedCornerShape(28.dp)
    ) {
        Column(
            modifier = Modifier.padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Destinations are listed top to bottom in this order.
            listOf(
                AppDestination.HOME to "首页",
                AppDestination.DASHBOARD_THEMES to "主题",
                AppDestination.DATA to "导航",
                AppDestination.PROFILE to "我的"
            ).forEach { (destination, label) ->
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(
                            if (destination == selected) {
                                MaodouColors.homeTabBarSelection
                            } else {
                                Color.Transparent
                            },
                            RoundedCornerShape(22.dp)
                        )
                        .clickable { onSelect(destination) },
                    contentAlignment = Alignment.Center
                ) {
                    HomeTabIcon(
                        destination,
                        destination == selected,
                        Modifier.size(25.dp),
                        true
                    )
                }
            }
        }
    }
}

@Composable
private fun FailureScreen(
    title: String,
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The column fills the width and is centred vertically in the full-size box.
    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxWidth().align(Alignment.Center).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(title, style = MaterialTheme.typography.headlineMedium)
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Retry only calls back. Any state change comes from the view model's uiState.
            Button(onClick = onRetry, modifier = Modifier.testTag("other_vehicle_failure_retry")) {
                Text("重试")
            }
        }
    }
}
