/*
 * Composable screens for several app routes, plus two helpers: one builds the general settings
 * state and one supplies a vehicle renderer. Most screens get AppUiState and pass user choices
 * upward through callbacks such as onAction, onNavigate, onChoose or onBack. Others work directly
 * on a repository or store they get inside the composable: brand selection, wrap upload, and the
 * dashboard catalog, preview and favorites. Loads start in a LaunchedEffect keyed on the route,
 * repository or store, so each runs once per key and not on every recomposition. Screen-local
 * state such as test phases, picked items and dialog steps lives in remember. Subscriptions, the
 * renderer and the key recovery are released through DisposableEffect when their screen leaves
 * composition.
 */
package com.telnovel.tesla.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.telnovel.tesla.R
import com.telnovel.tesla.data.CloudKeyRecoveryController
import com.telnovel.tesla.data.cloudKeyActionTitle
import com.telnovel.tesla.data.PushNotificationPreferenceKind
import com.telnovel.tesla.data.VehicleWrapSubmissionRepository
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.NotificationPreferences
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.parity.IosToastCenter
import kotlinx.coroutines.launch

/** The place, its routes and parking, and the actions the detail offers. */
@Composable
internal fun AddressDetailScreen(
    route: AppRoute.AddressDetail,
    state: AppUiState,
    onBack: () -> Unit,
    onAction: (AddressPlace?, AddressDetailAction) -> Unit,
) {
    // The routes are requested only while the route phase is IDLE, so recomposing or returning to
    // a detail whose routes are already loading or loaded sends no second request. The effect is
    // keyed on the route, so a different place checks again.
    val place = route.place
    val map = state.addressDetailMap
    LaunchedEffect(route) { if (place != null && map.routePhase == AddressContentPhase.IDLE) onAction(place, AddressDetailAction.RequestRoutes) }
    TeslaFeatureScaffold(route.name, onBack) {
        place?.address?.let { TeslaFeatureHint(it) }
        // Without a place, the only action is a retry of the place itself; every action button
        // further down sits inside the place != null block.
        if (place == null) OutlinedButton(onClick = { onAction(null, AddressDetailAction.RetryPlace) }) { MaodouText(stringResource(R.string.address_map_retry)) }
        if (map.routePhase == AddressContentPhase.LOADING) TeslaFeatureLoading(stringResource(R.string.driving_history_loading))
        map.routeErrorMessage?.let {
            TeslaFeatureError(it)
            // The retry appears only while a route error message is set, and it resends the same
            // place.
            OutlinedButton(onClick = { onAction(place, AddressDetailAction.RetryRoutes) }) { MaodouText(stringResource(R.string.address_map_retry)) }
        }
        map.locationMessage?.let { TeslaFeatureHint(it) }
        map.routes.forEach { candidate ->
            DetailRouteCard(candidate, candidate.id == map.selectedRouteId, 320.dp, true) { onAction(place, AddressDetailAction.SelectRoute(candidate.id)) }
        }
        map.parkingResults.forEach { parking ->
            DetailParkingCard(parking, parking == map.selectedParking, 320.dp) { onAction(place, AddressDetailAction.SelectParking(parking)) }
        }
        map.parkingErrorMessage?.let { TeslaFeatureError(it) }
        if (place != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Phone navigation stays disabled until a route has been selected, because it
                // needs selectedRouteId.
                OutlinedButton(onClick = { onAction(place, AddressDetailAction.StartPhoneNavigation) }, enabled = map.selectedRouteId != null) { MaodouText(stringResource(R.string.home_tab_navigation)) }
                OutlinedButton(onClick = { onAction(place, AddressDetailAction.AddFavorite) }) { MaodouText(stringResource(R.string.address_search_favorites)) }
                OutlinedButton(onClick = { onAction(place, AddressDetailAction.LoadNearbyParking) }) { MaodouText("停车场") }
            }
            // The send button appears only in Idle with a connected account. CheckingAccount and
            // Sending show a spinner, and Sent shows the vehicle name. PairingRequired offers only
            // a dismiss. AuthorizationRequired hands its resumeRequestId to the authorization
            // action so the send can continue afterwards. Failed shows title and reason, with a
            // retry only when retryable.
            when (val send = state.addressTeslaSendState) {
                AddressTeslaSendState.Idle -> if (state.account.status == AccountStatus.CONNECTED) {
                    OutlinedButton(onClick = { onAction(place, AddressDetailAction.RequestSendToTesla) }) { MaodouText("Tesla") }
                }
                AddressTeslaSendState.CheckingAccount, is AddressTeslaSendState.Sending -> TeslaFeatureLoading(stringResource(R.string.vehicle_operating))
                is AddressTeslaSendState.Sent -> TeslaFeatureHint(send.vehicleName)
                is AddressTeslaSendState.PairingRequired -> OutlinedButton(onClick = { onAction(place, AddressDetailAction.DismissTeslaSendResult) }) { MaodouText(stringResource(R.string.obd_compatibility_ok)) }
                is AddressTeslaSendState.AuthorizationRequired -> OutlinedButton(onClick = { onAction(place, AddressDetailAction.OpenAuthorization(send.resumeRequestId)) }) { MaodouText(send.reason) }
                is AddressTeslaSendState.Failed -> {
                    TeslaFeatureError("${send.title}：${send.reason}")
                    if (send.retryable) OutlinedButton(onClick = { onAction(place, AddressDetailAction.RetrySendToTesla) }) { MaodouText(stringResource(R.string.address_map_retry)) }
                }
            }
        }
    }
}

/** Starts the Tesla sign-in that the route asks for, and shows how it goes. */
@Composable
internal fun VehicleAuthorizationScreen(
    route: AppRoute.VehicleAuthorization,
    state: AppUiState,
    onBack: () -> Unit,
    onStart: (TeslaAuthorizationAction.StartOAuth) -> Unit,
    onCancel: () -> Unit,
) {
    // Every field the route carries goes into the start action unchanged, so this screen never
    // picks scopes or the source itself.
    val start = { onStart(TeslaAuthorizationAction.StartOAuth(route.source, route.requiredScopes, route.requiresVehicle, route.forceReauthorization)) }
    // Leaving reports the cancel before onBack, so a sign-in still in progress is cancelled before
    // the route is popped.
    TeslaFeatureScaffold(dashboardAuthorizationTitle(false, 0), { onCancel(); onBack() }) {
        if (route.forceReauthorization) TeslaFeatureHint(stringResource(R.string.phone_login_authorization_required))
        state.oauthErrorMessage?.let { TeslaFeatureError(it) }
        // The start button is shown only in IDLE. Every other OAuth state shows the checking
        // spinner instead, so a second start cannot be sent while one is under way.
        if (state.oauthState == TeslaOAuthUiState.IDLE) {
            OutlinedButton(onClick = start) { MaodouText(stringResource(R.string.phone_login_submit)) }
        } else {
            TeslaFeatureLoading(stringResource(R.string.phone_login_checking_tesla))
        }
    }
}

/** Brands from the catalog; a brand other than Tesla is chosen with one of its models. */
@Composable
internal fun VehicleBrandSelectionScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The repository is looked up again only when the context changes, which keeps its state flow
    // stable across recompositions.
    val repository = remember(context) { VehicleBrandRuntime.repository(context) }
    val catalog by repository.state.collectAsState()
    val scope = rememberCoroutineScope()
    var brand by remember { mutableStateOf<String?>(null) }
    // Brands are refreshed first and the models loaded after, in order, once per repository.
    LaunchedEffect(repository) { repository.refresh(); repository.loadModels() }
    // Back works in two levels: from a brand's model list it returns to the brand list, and only
    // from the brand list does it leave the screen.
    TeslaFeatureScaffold(stringResource(R.string.owner_change_brand), { if (brand != null) brand = null else onBack() }) {
        if (catalog.isLoading || catalog.isModelsLoading) TeslaFeatureLoading(stringResource(R.string.generic_plate_model_loading))
        (catalog.error ?: catalog.modelError)?.let {
            TeslaFeatureError(it)
            OutlinedButton(onClick = { scope.launch { repository.refresh(); repository.loadModels(force = true) } }) { MaodouText(stringResource(R.string.generic_plate_retry)) }
        }
        val chosen = brand
        if (chosen == null) {
            catalog.brands.forEach { item ->
                TeslaFeatureCard(Modifier.clickable {
                    // The special brand is saved at once with a null model and the screen closes.
                    // Any other brand only switches the list to that brand's models.
                    if (item.name == TeslaVehicleBrand) { repository.select(TeslaVehicleBrand, null); onBack() } else brand = item.name
                }) { MaodouText(item.name) }
            }
        } else {
            // Models are matched to the chosen brand by exact name, so a brand with no matching
            // models shows an empty list, apart from any loading or error rows above.
            catalog.models.filter { it.brand == chosen }.forEach { model ->
                TeslaFeatureCard(Modifier.clickable { repository.select(chosen, model.identifier); onBack() }) {
                    MaodouText(model.displayName)
                    TeslaFeatureHint("${model.series} · ${model.year}")
                }
            }
        }
    }
}

/** Times 0–100 km/h from the live speed: ready at standstill, running once moving, finished at 100. */
@Composable
internal fun AccelerationTestScreen(state: AppUiState, onBack: () -> Unit) {
    // A missing speed counts as 0.0, so with no speed data the screen behaves as if at standstill
    // and the start button stays enabled.
    val speed = state.themeData.speedKilometersPerHour ?: 0.0
    var phase by remember { mutableStateOf(AccelerationTestPhase.IDLE) }
    var startedAt by remember { mutableStateOf(0L) }
    var points by remember { mutableStateOf(emptyList<AccelerationChartPoint>()) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val resultLayer = rememberGraphicsLayer()
    val sharing = remember { mutableStateOf(false) }
    // Speed and location updates are requested for as long as the screen is shown, and the
    // subscription is closed when it leaves.
    DisposableEffect(Unit) {
        val subscription = DashboardThemeDataSubscriptions.coordinator.subscribe(setOf(ThemeDataRequirement.SPEED, ThemeDataRequirement.LOCATION))
        onDispose { subscription.close() }
    }
    // The effect restarts on every new speed or phase and takes the time at each restart. READY
    // turns into RUNNING at the first reading above zero, which becomes the point at 0 s. While
    // RUNNING, each new reading appends a point, and a reading of 100 or more ends the run.
    LaunchedEffect(speed, phase) {
        val now = System.currentTimeMillis()
        when {
            phase == AccelerationTestPhase.READY && speed > 0.0 -> { startedAt = now; points = listOf(AccelerationChartPoint(0.0, speed)); phase = AccelerationTestPhase.RUNNING }
            phase == AccelerationTestPhase.RUNNING -> {
                // Elapsed time is measured from the first moving reading, not from the button tap.
                // For example, a reading 2500 ms after startedAt is stored as 2.5 s with its
                // speed.
                points = points + AccelerationChartPoint((now - startedAt) / 1000.0, speed)
                if (speed >= 100.0) phase = AccelerationTestPhase.FINISHED
            }
        }
    }
    TeslaFeatureScaffold("0-100 km/h", onBack) {
        // The card gives the result its light text colour; the layer of its texts is the image a finished run shares.
        TeslaFeatureCard {
            // Each draw of the column first records its content into resultLayer and then draws
            // that layer. What appears on screen is therefore the same recording the share step
            // reads later.
            Column(Modifier.drawWithContent { resultLayer.record { this@drawWithContent.drawContent() }; drawLayer(resultLayer) }.background(MaodouColors.primaryBackground)) {
                // The speed is shown without decimals, so 57.6 appears as 58.
                MaodouText(stringResource(R.string.obd_reading_speed, "%.0f".format(speed)))
                // The time shown is that of the latest point with two decimals, so after a
                // finished run it is the time at which 100 km/h was reached.
                points.lastOrNull()?.let { MaodouText("%.2f s".format(it.seconds)) }
            }
        }
        when (phase) {
            // Start and retry are enabled only at exactly 0.0 km/h. They clear the old points and
            // arm READY, so every run begins from standstill.
            AccelerationTestPhase.IDLE, AccelerationTestPhase.FINISHED -> OutlinedButton(
                onClick = { points = emptyList(); phase = AccelerationTestPhase.READY },
                enabled = speed == 0.0,
            ) { MaodouText(if (phase == AccelerationTestPhase.IDLE) "开始" else stringResource(R.string.generic_plate_retry)) }
            AccelerationTestPhase.READY -> TeslaFeatureHint(stringResource(R.string.obd_status_reading))
            AccelerationTestPhase.RUNNING -> TeslaFeatureLoading(stringResource(R.string.obd_status_reading))
        }
        // FINISHED is only reached from RUNNING, which always starts with one point, so
        // points.last() has a value here. The sharing flag is set before the launch and passed
        // along, which keeps the button disabled while a share is in progress.
        if (phase == AccelerationTestPhase.FINISHED) OutlinedButton(onClick = {
            sharing.value = true
            val speedFeed = RememberedSpeedFeed(context, SpeedFeedUiState(SpeedFeedAvailability.AVAILABLE, null, null, null, null))
            scope.launch {
                shareAccelerationTestResult(resultLayer, speedFeed, { name, params -> AnalyticsRuntime.trackEvent(context, name, params) },
                    mutableStateOf(true), mutableStateOf(points.last().seconds), sharing)
            }
        }, enabled = !sharing.value) { MaodouText(stringResource(R.string.owner_share)) }
    }
}

/** Picks a wrap PNG and submits it. */
@Composable
internal fun VehicleWrapSubmissionScreen(repository: VehicleWrapSubmissionRepository?, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // The initial state is created once and only supplies the starting phase and hint. After that,
    // phase and hint are separate states that pickWrapImage updates.
    val initial = remember { VehicleWrapSubmissionUiState() }
    val selected = remember { mutableStateOf<SelectedWrapImage?>(null) }
    val phase = remember { mutableStateOf(initial.phase) }
    val hint = remember { mutableStateOf(initial.hint) }
    // A cancelled pick returns a null uri and is ignored, and nothing is processed without a
    // repository.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null && repository != null) scope.launch { pickWrapImage(context, uri, selected, phase, hint, scope, repository, haptics) }
    }
    TeslaFeatureScaffold("上传车衣", onBack) {
        selected.value?.let { Image(it.bitmap, null, Modifier.size(240.dp)) }
        // The same hint text is styled as an error only in the FAILURE phase and as a plain hint
        // otherwise.
        if (phase.value == WrapSubmissionPhase.FAILURE) TeslaFeatureError(hint.value) else TeslaFeatureHint(hint.value)
        if (phase.value == WrapSubmissionPhase.UPLOADING) TeslaFeatureLoading(stringResource(R.string.generic_plate_saving))
        if (repository == null) TeslaFeatureError(stringResource(R.string.owner_action_unavailable))
        // Picking is disabled without a repository and during an upload, so only one image is
        // handled at a time.
        OutlinedButton(
            onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            enabled = repository != null && phase.value != WrapSubmissionPhase.UPLOADING,
        ) { MaodouText("选择图片") }
    }
}

/** The published dashboards; each opens its preview. */
@Composable
internal fun DashboardThemeCatalogScreen(otherVehicle: Boolean, onBack: () -> Unit, onNavigate: (AppRoute) -> Unit) {
    // Only the first item of the remembered pair is needed here, the store itself.
    val store = rememberDashboardStore(otherVehicle).first
    val catalog by store.catalog.collectAsState()
    // The catalog is refreshed once per store, however often the screen recomposes.
    LaunchedEffect(store) { runDashboardStoreRequest { store.refreshCatalog() } }
    TeslaFeatureScaffold(AppDestination.DASHBOARD_THEMES.label, onBack) {
        // An empty catalog always shows the loading text, whether the request is still running or
        // has ended.
        if (catalog.entries.isEmpty()) TeslaFeatureLoading("正在加载仪表盘目录…")
        catalog.entries.forEach { entry ->
            TeslaFeatureCard(Modifier.clickable {
                // The preview opens in portrait exactly when the entry's default driving direction
                // is PORTRAIT; any other direction opens it in landscape.
                onNavigate(AppRoute.DashboardPreview(entry.id, entry.defaultDrivingDirection == DashboardDirection.PORTRAIT))
            }) { MaodouText(entry.name) }
        }
    }
}

/** One dashboard of the catalog: run it, or keep it among the favorites. */
@Composable
internal fun DashboardPreviewScreen(route: AppRoute.DashboardPreview, otherVehicle: Boolean, onBack: () -> Unit, onNavigate: (AppRoute) -> Unit) {
    val context = LocalContext.current
    val store = rememberDashboardStore(otherVehicle).first
    val catalog by store.catalog.collectAsState()
    val recovering by route.recoveringFavorite.collectAsState()
    val scope = rememberCoroutineScope()
    // The entry is looked up again from the collected catalog on each recomposition, so it appears
    // as soon as a refresh brings the id.
    val entry = catalog.entries.firstOrNull { it.id == route.storeId }
    // The catalog is refreshed only if the entry is missing when the effect starts; an entry
    // already present needs no request.
    LaunchedEffect(store) { if (entry == null) runDashboardStoreRequest { store.refreshCatalog() } }
    TeslaFeatureScaffold(entry?.name ?: stringResource(R.string.home_tab_dashboard), onBack) {
        // The actions stay hidden while the entry is unknown and while the route is still
        // recovering a favorite.
        if (entry == null || recovering) {
            TeslaFeatureLoading("正在加载仪表盘目录…")
        } else {
            OutlinedButton(onClick = { onNavigate(AppRoute.DashboardRun(entry.theme.id, route.portrait)) }) { MaodouText(stringResource(R.string.home_tab_dashboard)) }
            OutlinedButton(onClick = {
                scope.launch {
                    // Without a phone login, the login route is opened with this entry's id so
                    // that it can be added after signing in. With a login, the favorite is saved,
                    // and a non-null result from runDashboardStoreRequest shows the save-failed
                    // toast.
                    if (!PhoneAccountRuntime.current(context).repository.state.value.loggedIn) {
                        onNavigate(AppRoute.PhoneLogin(dashboardFavoriteToAdd = entry.id))
                    } else {
                        runDashboardStoreRequest { store.setFavorite(entry.id, true) }?.let { IosToastCenter.show(DashboardSetupMessage.webSaveFailed().text) }
                    }
                }
            }) { MaodouText("收藏此仪表盘") }
        }
    }
}

/** The saved dashboards that can run in the route's direction; the picker returns to a run of the chosen one. */
@Composable
internal fun DashboardFavoritesScreen(
    route: AppRoute.DashboardFavorites,
    otherVehicle: Boolean,
    onBack: () -> Unit,
    onNavigate: (AppRoute) -> Unit,
    onChoose: (AppRoute.DashboardRun) -> Unit,
) {
    val store = rememberDashboardStore(otherVehicle).first
    val favorites by store.favorites.collectAsState()
    // The route's portrait flag selects the direction the favorites must be able to run in.
    val direction = if (route.portrait) DashboardDirection.PORTRAIT else DashboardDirection.LANDSCAPE
    // The list is recomputed whenever the favorites flow emits or the direction changes. The
    // favorites value serves only as a key, because runnableDashboards reads the store itself.
    val entries = remember(favorites, direction) { store.runnableDashboards(direction) }
    // The favorites are refreshed from the store once per store.
    LaunchedEffect(store) { runDashboardStoreRequest { store.refreshFavorites() } }
    TeslaFeatureScaffold("收藏的仪表盘", onBack) {
        entries.forEach { entry ->
            TeslaFeatureCard(Modifier.clickable { onChoose(AppRoute.DashboardRun(entry.theme.id, route.portrait, fromFavorites = true)) }) {
                MaodouText(entry.name)
            }
        }
        // The catalog button is always shown, so an empty favorites list still leads to the
        // catalog.
        OutlinedButton(onClick = { onNavigate(AppRoute.ThemeCatalog) }) { MaodouText(AppDestination.DASHBOARD_THEMES.label) }
    }
}

/** The general settings page's state, read from the app state, the phone session and the saved places. */
@Composable
internal fun rememberGeneralSettingsFeatureState(state: AppUiState, otherVehicle: Boolean): GeneralSettingsFeatureUiState {
    val context = LocalContext.current
    val phone by PhoneAccountRuntime.current(context).repository.state.collectAsState()
    val preferences = state.pushNotificationPreferences
    val kinds = PushNotificationPreferenceKind.entries
    // A requested value wins over the confirmed one, and when both are null the kind counts as
    // off. For example, requested false with confirmed true gives false, and requested null with
    // confirmed true gives true.
    fun enabled(kind: PushNotificationPreferenceKind) = preferences[kind].let { it.requestedEnabled ?: it.confirmedEnabled } == true
    val places = AddressSavedPlaceStore.accountStore(context)
    // Below API 33 notifications need no runtime permission. Only GRANTED is checked for, so every
    // other result, a denial included, is reported as NOT_REQUESTED.
    val permission = when {
        Build.VERSION.SDK_INT < 33 -> NotificationPermissionUiState.NOT_REQUIRED
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED -> NotificationPermissionUiState.GRANTED
        else -> NotificationPermissionUiState.NOT_REQUESTED
    }
    // Nothing here is remembered: the permission check and the saved home and work places are read
    // again on every composition.
    return GeneralSettingsFeatureUiState(
        notificationOwner = preferences.owner,
        notifications = NotificationPreferences(enabled(PushNotificationPreferenceKind.TRIP_FINISHED), enabled(PushNotificationPreferenceKind.CHARGING_STATUS)),
        notificationConfirmed = kinds.filter { preferences[it].confirmedEnabled != null }.toSet(),
        notificationPermission = permission,
        notificationSaving = kinds.filter { preferences[it].saving }.toSet(),
        notificationFailures = kinds.filter { preferences[it].readFailed }.toSet(),
        vehicleAuthorizationAvailable = state.account.status == AccountStatus.CONNECTED,
        vehicleName = state.accountVehicles.firstOrNull { it.vin == state.account.selectedVin }?.displayName,
        selectedVin = state.account.selectedVin,
        vehicleSettings = state.vehicleSettings,
        homeAddress = places.read(AddressSavedPlaceKind.HOME),
        workAddress = places.read(AddressSavedPlaceKind.WORK),
        isOtherVehicle = otherVehicle,
        phoneLoggedIn = phone.loggedIn,
        maskedPhone = phone.maskedPhone,
    )
}

/** A renderer of the selected vehicle for the appearance pages, released when they leave. */
@Composable
internal fun rememberRouteVehicleRenderer(state: AppUiState): ProductionVehicleRenderer? {
    val context = LocalContext.current
    val vin = state.account.selectedVin
    val configuration = state.vehicleConfiguration
    // A new renderer is built whenever the context, VIN or configuration changes. A constructor
    // that throws gives null instead of crashing the page.
    val renderer = remember(context, vin, configuration) {
        runCatching { ProductionVehicleRenderer(context, vin, interactive = true, configuration = configuration) }.getOrNull()
    }
    // The effect is keyed on the renderer, so a replaced renderer is released as soon as its
    // successor arrives, and the last one is released when the pages leave.
    DisposableEffect(renderer) { onDispose { renderer?.release() } }
    return renderer
}

/** The Tesla account: its authorization, vehicles and key, with refresh and removal. */
@Composable
internal fun VehicleManagementScreen(
    state: AppUiState,
    onBack: () -> Unit,
    onNavigate: (AppRoute) -> Unit,
    onRefresh: () -> Unit,
    onDisconnect: () -> Unit,
    createDeletion: () -> TeslaAccountDeletionPage,
    createRecovery: () -> CloudKeyRecoveryController,
) {
    val account = state.account
    val connected = account.status == AccountStatus.CONNECTED
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The deletion page and the recovery controller are created once when the screen enters
    // composition and are kept across recompositions.
    val deletion = remember { createDeletion() }
    val recovery = remember { createRecovery() }
    val deleting by deletion.busy.collectAsState()
    val recoveryState by recovery.state.collectAsState()
    var deletionStep by remember { mutableStateOf(0) }
    // Collection starts only when the recovery has an OAuth handoff; without one the effect ends
    // at once.
    LaunchedEffect(recovery) { collectCloudKeyRecovery(recovery, recovery.oauthHandoff ?: return@LaunchedEffect, this, context) }
    // The recovery is told to leave when the screen is disposed.
    DisposableEffect(recovery) { onDispose { recovery.leave() } }
    // Back from Tesla's key page, the page checks the started recovery again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch { resumeCloudKeyRecovery(recovery) } }
    // The account's second action adds the cloud key or restores data reporting while the car needs it, else deletes the account's data.
    val status = recovery.actionStatus()
    // Besides a pending recovery, only the two exact status strings switch the second action to
    // the cloud key. Otherwise that button appears only when the account has a deletion request.
    val cloudKey = recoveryState.pending || status == "pairing_required" || status == "setup_required"
    TeslaFeatureScaffold(stringResource(R.string.owner_account_title), onBack) {
        // The profiles page cannot be opened while an OAuth flow is running.
        OutlinedButton(onClick = { onNavigate(AppRoute.TeslaProfiles) }, enabled = state.oauthState == TeslaOAuthUiState.IDLE) { MaodouText("Tesla 授权档案") }
        TeslaFeatureCard {
            MaodouText(stringResource(if (connected) R.string.owner_account_signed_in else R.string.owner_account_signed_out))
            if (account.status == AccountStatus.NEEDS_REAUTHORIZATION) TeslaFeatureHint(stringResource(R.string.phone_login_authorization_required))
            state.accountErrorMessage?.let { TeslaFeatureError(it) }
            if (state.accountLoading || state.accountDisconnecting) TeslaFeatureLoading(stringResource(R.string.vehicle_operating))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Authorization is offered while signed out, and also while connected if the
                // account still needs device authorization.
                if (!connected || account.requiresDeviceAuthorization) OutlinedButton(
                    onClick = { onNavigate(dashboardAuthorizationRoute(account, false)) },
                    enabled = !state.accountDisconnecting,
                ) { MaodouText(dashboardAuthorizationTitle(false, 0)) }
                if (state.accountRefreshAvailable) OutlinedButton(onClick = onRefresh) { MaodouText(stringResource(R.string.address_map_retry)) }
                if (connected) OutlinedButton(onClick = onDisconnect, enabled = !state.accountDisconnecting) { MaodouText(stringResource(R.string.obd_disconnect)) }
                // The second action is disabled while a deletion or the recovery is busy. A tap
                // either toggles the recovery or opens the first deletion dialog.
                if (cloudKey || deletion.requestFor(account) != null) OutlinedButton(
                    onClick = { if (cloudKey) scope.launch { toggleCloudKeyRecovery(recovery, recoveryState, context) } else deletionStep = 1 },
                    enabled = !deleting && !recoveryState.busy,
                ) { MaodouText(cloudKeyActionTitle(status, recoveryState.pending)) }
            }
        }
        state.accountVehicles.forEach { vehicle ->
            val current = vehicle.vin.equals(account.selectedVin, ignoreCase = true)
            // Only other vehicles are tappable, and only while no switch is in progress; a tap
            // opens the picker and does not switch directly.
            TeslaFeatureCard(Modifier.clickable(enabled = !current && state.accountSwitchingVin == null) { onNavigate(AppRoute.VehiclePicker) }) {
                MaodouText(vehicle.displayName)
                TeslaFeatureHint(vehicle.vin)
                // Pairing is offered only on the current vehicle's card.
                if (current) OutlinedButton(onClick = { onNavigate(AppRoute.VehiclePairing) }) { MaodouText(stringResource(R.string.obd_connect_device)) }
            }
        }
    }
    // Deletion asks twice: the warning, then the final confirmation.
    val texts = ComposableSingletonsVehicleManageScreen
    // Closing, either by dismissing or by cancelling, returns to step 0 and hides both dialogs.
    val close = { deletionStep = 0 }
    if (deletionStep == 1) IosAlertDialog(close, { TextButton({ deletionStep = 2 }, content = texts.continueLabel) },
        dismissButton = { TextButton(close, content = texts.warningCancelLabel) }, title = texts.deletionTitle, text = texts.deletionWarningText)
    // The final button closes the dialog first and then asks for the deletion request again. If
    // the account has none by then, nothing is confirmed.
    if (deletionStep == 2) IosAlertDialog(close, { TextButton({ close(); deletion.requestFor(account)?.let(deletion::confirm) }, content = texts.deleteLabel) },
        dismissButton = { TextButton(close, content = texts.finalCancelLabel) }, title = texts.finalConfirmationTitle)
}
