package com.telnovel.tesla

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import com.telnovel.tesla.app.AppUiState
import com.telnovel.tesla.app.DebugVisualCaptureActions
import com.telnovel.tesla.app.MainAppDependencies
import com.telnovel.tesla.app.MaodouApp

/**
 * Hosts the composable entry point that hands every app-level callback to MaodouApp, mostly routed
 * through the view model.
 */
class MainActivity : ComponentActivity() {

    /**
     * Wires the view model's and the activity's callbacks into [MaodouApp]. When [compact] is set,
     * several callbacks are replaced by fixed stubs or left out.
     */
    @Composable
    fun showMainAppContent(
        dependencies: MainAppDependencies,
        actions: DebugVisualCaptureActions,
        compact: Boolean,
        state: AppUiState,
    ) {
        val teslaProfileSlot = dependencies.teslaProfileSlot
        // In compact mode, the update link, the update install and the location permission request
        // are passed as null. Sign-in, navigate, back, the notification permission request, the
        // update check, the background change, the image slot save and the detail snapshot go to
        // this activity's own members instead of the view model.
        MaodouApp(
            state = state,
            teslaProfileSlot = teslaProfileSlot,
            onRuntimeChanged = actions.liveAction(viewModel::onRuntimeChanged),
            onOpenDiagnostics = actions.live(viewModel::openDiagnostics),
            onForceRefreshAccountSnapshot = actions.liveAction(viewModel::forceRefreshAccountSnapshot),
            onSignInInDefaultBrowser = if (compact) ::showMainAppFlag46 else ::signInInDefaultBrowser,
            onHelpWithSignIn = actions.liveAction(viewModel::openTeslaLoginHelp),
            onOpenCarSelection = actions.liveAction(viewModel::openCarSelection),
            onOpenUpdateDownloadLink = if (compact) null else viewModel::openUpdateDownloadLink,
            onInstallDownloadedUpdate = if (compact) null else viewModel::installDownloadedUpdate,
            onSetActive = actions.live(viewModel::setActive),
            onResetDemo = actions.liveAction(viewModel::resetDemo),
            onApplyProxyVpnProxyMode = actions.live(viewModel::applyProxyVpnProxyMode),
            onApplyProxyVpnTunMode = actions.live(viewModel::applyProxyVpnTunMode),
            onRefreshProxyVpnStatus = actions.liveAction(viewModel::refreshProxyVpnStatus),
            onPingProxyVpnEndpoint = actions.liveAction(viewModel::pingProxyVpnEndpoint),
            onSaveProxyVpnEgressSetting = actions.live(viewModel::saveProxyVpnEgressSetting),
            onSetOpenCodeVisionEnabled = actions.livePairAction(viewModel::setOpenCodeVisionEnabled),
            onSaveOpenCodeEndpoint = actions.liveAction(viewModel::saveOpenCodeEndpoint),
            onSaveOpenCodeBearerToken = actions.live(viewModel::saveOpenCodeBearerToken),
            onQueueActionSnapshotCaptureRequest = actions.liveAction(viewModel::queueActionSnapshotCaptureRequest),
            onQueueAllActionSnapshotCaptureRequests = actions.detailReads(viewModel::queueAllActionSnapshotCaptureRequests),
            onSkipPendingActionSnapshotCaptureRequests = actions.liveAction(viewModel::skipPendingActionSnapshotCaptureRequests),
            onSetQuickActionCard = actions.liveAction(viewModel::setQuickActionCard),
            onSetQuickActionCardVisibleInDock = actions.liveAction(viewModel::setQuickActionCardVisibleInDock),
            onOpenSystemSettings = actions.live(viewModel::openSystemSettings),
            onOpenAppNotificationSettings = actions.liveAction(viewModel::openAppNotificationSettings),
            onOpenBatteryOptimizationSettings = actions.liveAction(viewModel::openBatteryOptimizationSettings),
            onEnableIgnoreBatteryOptimizations = actions.liveAction(viewModel::enableIgnoreBatteryOptimizations),
            onNavigate = if (compact) ::showMainAppLambda72 else viewModel::navigate,
            onBack = if (compact) ::showMainAppLambda75 else viewModel::back,
            onDummyCommand = actions.live(viewModel::sendQuickActionCommand),
            onHideCard = actions.liveAction(viewModel::hideCard),
            onShowHiddenCard = actions.liveAction(viewModel::showHiddenCard),
            onSetCardOrder = actions.liveAction(viewModel::setCardOrder),
            onSetDetailModuleDefaults = actions.liveAction(viewModel::setDetailModuleDefaults),
            onSetTestDataEnabled = viewModel::setTestDataEnabled,
            onSaveDiagnosticsSettings = ::saveDiagnosticsSettings,
            onRequestLocationPermission = if (compact) null else ::requestLocationPermissionForLiveDebugSwitches,
            onClearAppDiagnostics = viewModel::clearAppDiagnostics,
            onSave21435Ch2ActionSnapshotBaseline = viewModel::save21435Ch2ActionSnapshotBaseline,
            onFactoryReset = actions.liveAction(viewModel::factoryReset),
            onRequestPostNotificationsPermission = if (compact) ::showMainAppLambda88 else viewModel::requestPostNotificationsPermission,
            onCheckUpdatesNow = if (compact) ::showMainAppLambda91 else viewModel::handleCheckUpdatesNow,
            onBackgroundChange = if (compact) ::showMainAppLambda94 else viewModel::handleBackgroundChange,
            onSaveLocalImageSlot = if (compact) ::showMainAppLambda97 else viewModel::saveLocalImageSlot,
            onTriggerDetailSnapshot = if (compact) ::dashboardRunSnapshotGearFlag100 else viewModel::handleTriggerDetailSnapshot,
            onPreferTeslaVideoStream = actions.livePairAction(viewModel::setPreferTeslaVideoStream),
            wideLayout = compact,
        )
    }
}
