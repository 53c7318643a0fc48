package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.data.obd.ObdDevice
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
private fun OtherVehicleRouteFrame(
    title: String,
    onBack: (() -> Unit)?,
    onAppDestinationSelected: (AppDestination) -> Unit,
    embedded: Boolean,
    activeDestination: AppDestination?,
    onPrimaryAction: ((AppDestination) -> Unit)?,
    includeNavigationRail: Boolean,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Row(modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).fillMaxSize().padding(if (embedded) 0.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null) MaodouBackButton(onClick = onBack)
                MaodouText(title, Modifier.padding(start = 12.dp), MaodouColors.primaryText, fontSize = 17.sp)
            }
            content()
        }
        if (includeNavigationRail && activeDestination != null) {
            OtherVehicleTabRail(activeDestination, onPrimaryAction ?: onAppDestinationSelected, Modifier.align(Alignment.CenterVertically).padding(end = 24.dp))
        }
    }
}

@Composable
private fun RouteAction(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { MaodouText(label, color = MaodouColors.primaryText) }
}

@Composable
internal fun HomeRoute(
    selectedDevice: ObdDevice?,
    hasAuthorizedDevice: Boolean,
    onConnectSelectedDevice: (ObdDevice?) -> Unit,
    onAddDevice: () -> Unit,
    onStartPairing: () -> Unit,
    onOpenAuthorizedDevices: () -> Unit,
    onAppDestinationSelected: (AppDestination) -> Unit,
    embedded: Boolean = true,
    activeDestination: AppDestination? = null,
    onPrimaryAction: ((AppDestination) -> Unit)? = null,
    includeNavigationRail: Boolean = false,
    modifier: Modifier = Modifier,
) {
    OtherVehicleRouteFrame(AppDestination.HOME.label, null, onAppDestinationSelected, embedded, activeDestination, onPrimaryAction, includeNavigationRail, modifier) {
        MaodouGlassCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                MaodouText(selectedDevice?.name ?: "尚未选择 OBD 设备", color = MaodouColors.primaryText, fontSize = 15.sp)
                if (selectedDevice != null) RouteAction("连接") { onConnectSelectedDevice(selectedDevice) }
                RouteAction(if (hasAuthorizedDevice) "更换设备" else "添加设备", onAddDevice)
                RouteAction("配对", onStartPairing)
                RouteAction("已授权设备", onOpenAuthorizedDevices)
            }
        }
    }
}

@Composable
internal fun DashboardThemesRoute(
    onBack: () -> Unit,
    onOpenPreview: (String) -> Unit,
    onAppDestinationSelected: (AppDestination) -> Unit,
    embedded: Boolean = true,
    activeDestination: AppDestination? = null,
    onPrimaryAction: ((AppDestination) -> Unit)? = null,
    includeNavigationRail: Boolean = false,
    modifier: Modifier = Modifier,
) {
    OtherVehicleRouteFrame(AppDestination.DASHBOARD_THEMES.label, onBack, onAppDestinationSelected, embedded, activeDestination, onPrimaryAction, includeNavigationRail, modifier) {
        RouteAction("预览导航仪表盘") { onOpenPreview(OtherVehicleDashboardAgent.RUN_ID) }
    }
}

@Composable
internal fun DataRoute(
    activeDevice: ObdDevice?,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    onAppDestinationSelected: (AppDestination) -> Unit,
    embedded: Boolean = true,
    activeDestination: AppDestination? = null,
    onPrimaryAction: ((AppDestination) -> Unit)? = null,
    includeNavigationRail: Boolean = false,
    modifier: Modifier = Modifier,
) {
    OtherVehicleRouteFrame(AppDestination.DATA.label, onBack, onAppDestinationSelected, embedded, activeDestination, onPrimaryAction, includeNavigationRail, modifier) {
        MaodouText(activeDevice?.let { "${it.name} · ${it.identifierSuffix}" } ?: "未连接 OBD 设备", color = MaodouColors.primaryText)
        RouteAction("设备设置", onOpenSettings)
    }
}

@Composable
internal fun ProfileRoute(
    onBack: () -> Unit,
    onAppDestinationSelected: (AppDestination) -> Unit,
    embedded: Boolean = true,
    activeDestination: AppDestination? = null,
    onPrimaryAction: ((AppDestination) -> Unit)? = null,
    includeNavigationRail: Boolean = false,
    modifier: Modifier = Modifier,
) {
    OtherVehicleRouteFrame(AppDestination.PROFILE.label, onBack, onAppDestinationSelected, embedded, activeDestination, onPrimaryAction, includeNavigationRail, modifier) {}
}

@Composable
internal fun OtherVehicleSettingsSheet(
    state: OtherVehicleUiState.Ready,
    onDismiss: () -> Unit,
    onAuthorize: () -> Unit,
    onOpenScanner: () -> Unit,
    onCloseScanner: () -> Unit,
    onScanResult: (ObdDevice) -> Unit,
    onSelectDevice: (ObdDevice?) -> Unit,
) {
    Box(Modifier.fillMaxSize().clickable(onClick = onDismiss), contentAlignment = Alignment.BottomCenter) {
        MaodouGlassCard(Modifier.fillMaxWidth().padding(16.dp).clickable(enabled = false) {}) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val scanning = state.settingsRequest == OtherVehicleSettingsStep.SCANNER
                MaodouText(if (scanning) "正在搜索 OBD 设备…" else "OBD 设备", color = MaodouColors.primaryText, fontSize = 17.sp)
                state.authorizedDevices.forEach { device ->
                    val chosen = device.identifier == state.activeSettingsDevice?.identifier
                    RouteAction((if (chosen) "✓ " else "") + device.name) {
                        if (scanning) onScanResult(device) else onSelectDevice(device)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (scanning) RouteAction("停止", onCloseScanner) else RouteAction("搜索", onOpenScanner)
                    if (state.activeSettingsDevice != null) RouteAction("连接", onAuthorize)
                    RouteAction("关闭", onDismiss)
                }
            }
        }
    }
}

@Composable
internal fun OtherVehicleContent(
    destination: AppDestination,
    state: AppUiState,
    brand: String,
    selection: VehicleBrandSelection?,
    runSessionActive: MutableState<Boolean>,
    onNavigate: (AppRoute) -> Unit,
    onDestination: (AppDestination) -> Unit,
    acceptance: OtherVehicleRootAcceptance?,
    openCurrentRun: () -> Unit,
    brands: VehicleBrandRepository,
    onAddressSearchAction: (AddressSearchAction) -> Unit,
    onLocationPermissionResult: (Boolean) -> Unit,
    openSavedPlace: (AddressSavedPlaceKind) -> Unit,
    modifier: Modifier = Modifier,
) {
    val brandSelection = rememberUpdatedState(selection)
    Box(modifier) {
        OtherVehicleLandscapeContent(
            destination, brand, state, onNavigate, onDestination, acceptance, openCurrentRun, brandSelection,
            runSessionActive, { place -> onAddressSearchAction(AddressSearchAction.OpenPlace(place)) },
            openSavedPlace, brands, openSavedPlace,
        )
    }
}

@Composable
internal fun DashboardCatalogHomeScreen(appUi: AppUiState, onNavigationRoute: (AppRoute) -> Unit) {
    OtherVehicleRouteFrame(AppDestination.DASHBOARD_THEMES.label, null, {}, false, null, null, false, Modifier) {
        MaodouText(appUi.themeData.currentLocality ?: "", color = MaodouColors.primaryText)
        RouteAction("浏览仪表盘主题") { onNavigationRoute(AppRoute.ThemeCatalog) }
    }
}

@Composable
internal fun AddressSearchLocalScreen(
    search: AddressSearchUiState,
    mapKey: String?,
    onClose: () -> Unit,
    onNavigationRoute: (AppRoute) -> Unit,
    onAddressPicked: (AddressPlace) -> Unit,
    onSavedPlaceClick: (AddressSavedPlaceKind) -> Unit,
    page: AddressNearbySearchPage,
    searchPageVisible: Boolean,
) {
    OtherVehicleRouteFrame(AppDestination.DATA.label, onClose, {}, false, null, null, false, Modifier) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AddressSavedPlaceKind.entries.forEach { kind -> RouteAction(kind.title) { onSavedPlaceClick(kind) } }
            RouteAction("搜索地点") { onNavigationRoute(AppRoute.AddressSearch) }
        }
        if (searchPageVisible && page.route == null && !mapKey.isNullOrEmpty()) {
            (search.results.ifEmpty { search.nearbyPlaces }).forEach { place ->
                RouteAction(place.name) { onAddressPicked(place) }
            }
        }
    }
}
