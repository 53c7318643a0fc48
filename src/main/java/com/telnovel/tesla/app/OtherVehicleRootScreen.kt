/*
 * Builds the Compose UI for a selected vehicle brand. A session effect reports the brand, its logo
 * paths and OBD readings to the caller. A landscape root locks screen orientation for each
 * destination and records its wallpaper into a graphics layer, which it hands to descendants
 * through LocalPageWallpaperBackdrop. View-model roots switch between loading, failure and ready
 * states. The home page is driven by an OtherVehicleHomePaging object created per brand: swipe
 * gestures, accessibility actions, lifecycle pauses and the stage layout all read its style,
 * offset and outgoing snapshot, or cancel it. A saved-place tap stores a (place, analytics
 * attempt) pair in shared state until it is confirmed after location permission, failed on denial,
 * or cancelled.
 */
package com.telnovel.tesla.app

import android.animation.ValueAnimator
import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telnovel.tesla.R
import com.telnovel.tesla.data.obd.AndroidObdRuntime
import com.telnovel.tesla.data.obd.ObdDevice
import com.telnovel.tesla.data.obd.ObdPhase
import com.telnovel.tesla.data.obd.ObdState
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.MediaSnapshot
import com.telnovel.tesla.ui.components.FrostedBackdropSource
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import java.time.Instant
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collects the brand selection, the brand catalog and the OBD repository state, and turns them
 * into two caller callbacks plus lifecycle-driven context updates on the repository. A null or
 * "Tesla" brand still gets context pushes and a logo callback of nulls, but no catalog refresh and
 * no OBD callback. Example: if OBD is READING for brand "A" while "B" is selected, the callback
 * gets B with four nulls and false.
 */
@Composable
internal fun OtherVehicleSessionEffect(
    brands: VehicleBrandRepository,
    onContext: (String?, String?, String?) -> Unit,
    onObd: (String?, Double?, Instant?, Double?, Instant?, Boolean) -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val selection by brands.selection.collectAsState()
    val catalog by brands.state.collectAsState()
    // The comparison is exact and case-sensitive, so only the literal "Tesla" maps to null. A
    // missing selection also gives null. Every effect below treats null as "no brand to report".
    val brandName = selection?.brand?.takeIf { it != "Tesla" }
    val environment = ApiServerSelection.environmentName(context)
    // The repository is rebuilt when the context or the server environment name changes. Because
    // it is also a key of the DisposableEffect below, a new repository immediately receives the
    // current brand, activity and consent state.
    val obdRepository = remember(context, environment) { AndroidObdRuntime.repository(context, environment) }
    val obdState by obdRepository.state.collectAsState()
    // Both callbacks are read through rememberUpdatedState, so the effects below always call the
    // latest lambdas without being restarted when the caller passes new ones.
    val onCurrentContext by rememberUpdatedState(onContext)
    val onCurrentObd by rememberUpdatedState(onObd)
    // Restarts whenever the lifecycle owner, brand or repository changes. Each restart registers a
    // fresh observer and re-pushes the context, so the repository never keeps a stale brand.
    DisposableEffect(owner, brandName, obdRepository) {
        // Pushes the brand and foreground state to the OBD repository and reconnects when active.
        fun update(isActive: Boolean) {
            // Consent is read from a new AndroidLegalConsentStore on every call. A policy accepted
            // while the screen was stopped is therefore picked up at the next resume.
            obdRepository.setContext(
                brandName,
                isActive,
                AndroidLegalConsentStore(context).hasAcceptedCurrentPolicy(),
            )
            if (isActive) {
                // Reconnection is only attempted on the active path; going inactive just updates
                // the context and leaves the connection to the repository.
                obdRepository.restoreConnectionWhenActive()
            }
        }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Only ON_RESUME and ON_STOP change the state. A paused but still visible screen
                // keeps reporting itself as active until it is stopped.
                Lifecycle.Event.ON_RESUME -> update(true)
                Lifecycle.Event.ON_STOP -> update(false)
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Pushes the current state once right away, so the repository has a context before any
        // further event arrives. Every lifecycle state below RESUMED counts as inactive here.
        update(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        // Disposal only removes the observer; it does not push an inactive state for the brand
        // being left.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // Catalog refresh runs once per brand change and is skipped when the brand is null.
    LaunchedEffect(brands, brandName) { if (brandName != null) brands.refresh() }
    // Keyed on the raw selected brand and the catalog list, so it reruns when the catalog finishes
    // loading as well as on brand changes. For a null brand no entry matches, and the callback
    // receives three nulls.
    LaunchedEffect(selection?.brand, catalog.brands) {
        val metadata = catalog.brands.firstOrNull { it.name == brandName }
        onCurrentContext(
            brandName,
            metadata?.let { brands.localArtworkPath(it.logo) ?: "vehicle_brands/VehicleBrandLogo-${it.id}.png" },
            metadata?.sport?.let(brands::localArtworkPath),
        )
    }
    // Reruns on every new OBD state, so each snapshot update is forwarded. It is skipped for a
    // null brand, so the caller receives no OBD callback for that case.
    LaunchedEffect(brandName, obdState) {
        if (brandName == null) return@LaunchedEffect
        val snapshot = obdState.snapshot
        // Readings are only attributed to the selected brand when the live connection was made for
        // that same brand. The reading flag additionally requires the READING phase.
        val sameBrand = obdState.connectionBrand == brandName
        onCurrentObd(
            brandName,
            if (sameBrand) snapshot.speedKilometersPerHour else null,
            if (sameBrand) snapshot.speedUpdatedAt else null,
            if (sameBrand) snapshot.engineRPM else null,
            if (sameBrand) snapshot.engineRPMUpdatedAt else null,
            sameBrand && obdState.phase == ObdPhase.READING,
        )
    }
}

/**
 * Renders nothing and starts no effects when no brand is selected. It sets up the manual dashboard
 * entry, the orientation lock, the pending saved-place state and the wallpaper backdrop layer,
 * then delegates the page content to OtherVehicleContent.
 */
@Composable
internal fun OtherVehicleLandscapeRootScreen(
    state: AppUiState,
    brands: VehicleBrandRepository,
    onDestination: (AppDestination) -> Unit,
    onNavigate: (AppRoute) -> Unit,
    onUpdateSettings: (LocalSettingsSnapshot) -> Unit,
    onAddressSearchAction: (AddressSearchAction) -> Unit,
    onLocationPermissionResult: (Boolean) -> Unit,
    onAddressDetailAction: (AddressPlace, AddressDetailAction) -> Unit,
) {
    val context = LocalContext.current
    // A non-null acceptance value supplies its own saved-place store and disables both home
    // actions and the manual dashboard entry.
    val acceptance = otherVehicleRootAcceptance()
    val selection by brands.selection.collectAsState()
    // An early return from a composable skips every remember and effect below. Those states are
    // recreated from scratch once a brand appears.
    val brand = selection?.brand ?: return
    // The run-session flag is reset to false whenever the brand changes.
    val runSessionActive = remember(brand) { mutableStateOf(false) }
    val homeActivity = context.findHomeActivity()
    val selectedDestination = state.selectedDestination
    // The entry is only visible with no acceptance value, on HOME, and with an empty route stack.
    // Any pushed route hides it.
    val openManualRun = rememberManualDashboardEntry(
        visible = acceptance == null &&
            selectedDestination == AppDestination.HOME &&
            state.routeStack.isEmpty(),
        sourceIdentity = brand,
        otherVehicle = true,
        onResolved = { run: AppRoute.DashboardRun -> onNavigate(run) },
    )
    // Only the profile destination switches the dashboard host effects off.
    DashboardHostEffects(selectedDestination != AppDestination.PROFILE)
    // The account store is rebuilt when the core base URL changes, so switching server selection
    // reads the matching account's places.
    val savedPlaceStore = acceptance?.savedPlaces ?: remember(
        context,
        ApiServerSelection.coreBaseUrl(context),
    ) { AddressSavedPlaceStore.accountStore(context) }
    // Holds at most one pending saved-place navigation. It is reset to null when the brand or the
    // store changes, without finishing the attempt it held.
    val pendingSavedPlace = remember(brand, savedPlaceStore) {
        mutableStateOf<Pair<AddressPlace, AnalyticsAttempt>?>(null)
    }

    // The same condition gates the location request; leaving HOME or having an acceptance value
    // disables it.
    val homeActionsEnabled = selectedDestination == AppDestination.HOME &&
        acceptance == null
    // The permission callback forwards the result and clears the pending pair on denial. The
    // trailing lambda hands the pending place to onAddressDetailAction and clears it.
    val openCurrentLocation = rememberFeaturePhoneLocationRequest(
        homeActionsEnabled,
        null,
        { granted: Boolean ->
            com.telnovel.tesla.app.onLocationPermissionResult(onLocationPermissionResult, pendingSavedPlace, granted)
        },
    ) {
        confirmSavedPlaceNavigation(pendingSavedPlace, onAddressDetailAction)
    }
    // Every saved-place tap on this screen goes through onSavedPlaceKindClicked with the shared
    // pending state, which blocks a second tap while one is pending.
    val openSavedPlace: (AddressSavedPlaceKind) -> Unit = { kind ->
        onSavedPlaceKindClicked(savedPlaceStore, onNavigate, openCurrentLocation, pendingSavedPlace, kind)
    }
    // On each destination change the old effect is disposed first, restoring the orientation it
    // replaced, and the new effect then captures that restored value. Example: HOME locks
    // landscape; switching to PROFILE restores the earlier orientation, then locks portrait.
    DisposableEffect(homeActivity, selectedDestination) {
        lockOrientationForDestination(homeActivity, selectedDestination)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Leaving HOME finishes any pending attempt as "cancelled", so a permission result that
    // arrives later finds nothing to navigate to.
    LaunchedEffect(selectedDestination) {
        if (selectedDestination != AppDestination.HOME) {
            cancelSavedPlaceNavigation(pendingSavedPlace)
        }
    }
    // Keyed on the brand as well, so a brand switch disposes the observer and cancels the pending
    // attempt.
    DisposableEffect(lifecycleOwner, brand) {
        observeSavedPlaceLifecycle(lifecycleOwner, pendingSavedPlace)
    }

    // One layer is kept across recompositions, and every draw pass re-records it.
    val layer = rememberGraphicsLayer()
    // The source wraps the same layer that the wallpaper records into, so descendants reading
    // LocalPageWallpaperBackdrop see the latest frame.
    val wallpaperBackdropSource = remember(layer) {
        FrostedBackdropSource(layer)
    }
    Box(
        modifier = Modifier.fillMaxSize().otherVehicleAcceptanceBounds(acceptance, "root"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The backdrop is recorded into a layer that frosted surfaces sample.
        OtherVehicleBackdrop(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned {
                    // Stores the wallpaper's position in screen coordinates on the source, next to
                    // the recorded layer.
                    updateBackdropPosition(wallpaperBackdropSource, it)
                }
                .drawWithContent {
                    // The content is drawn once into the layer, and the layer is then drawn to the
                    // screen. The visible wallpaper and the backdrop recording are therefore the
                    // same pixels.
                    layer.record {
                        this@drawWithContent.drawContent()
                    }
                    drawLayer(layer)
                },
        )
        // Only the content subtree gets the backdrop; the wallpaper itself is drawn outside the
        // provider.
        CompositionLocalProvider(LocalPageWallpaperBackdrop provides wallpaperBackdropSource) {
            // matchParentSize sizes the content to the Box without affecting the Box's own
            // measurement, which comes from fillMaxSize.
            OtherVehicleContent(
                destination = selectedDestination,
                state = state,
                brand = brand,
                selection = selection,
                runSessionActive = runSessionActive,
                onNavigate = onNavigate,
                onDestination = onDestination,
                acceptance = acceptance,
                openCurrentRun = openManualRun,
                brands = brands,
                onAddressSearchAction = onAddressSearchAction,
                onLocationPermissionResult = onLocationPermissionResult,
                openSavedPlace = openSavedPlace,
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}

// Landscape content: the profile fills the whole area, every other destination sits beside the tab rail.
@Composable
internal fun BoxScope.OtherVehicleLandscapeContent(
    destination: AppDestination,
    title: String,
    appUi: AppUiState,
    onNavigationRoute: (AppRoute) -> Unit,
    onSelectTab: (AppDestination) -> Unit,
    brandAcceptance: OtherVehicleRootAcceptance?,
    onRefresh: () -> Unit,
    brandSelection: State<VehicleBrandSelection?>,
    showHomeRail: MutableState<Boolean>,
    onAddressPicked: (AddressPlace) -> Unit,
    onSavedPlaceClick: (AddressSavedPlaceKind) -> Unit,
    repository: VehicleBrandRepository,
    onHomeSavedPlaceClick: (AddressSavedPlaceKind) -> Unit,
) {
    // The profile takes the whole area with no tab rail; closing it selects HOME.
    if (destination == AppDestination.PROFILE) {
        // Remembered against onSelectTab, so the close lambda keeps its identity across
        // recompositions.
        val onClose = remember(onSelectTab) { { onSelectTab(AppDestination.HOME) } }
        OtherVehicleOwnerScreen(
            title,
            readBrandSelection(brandSelection)?.modelIdentifier,
            appUi,
            onNavigationRoute,
            onClose,
            onSelectTab,
        )
    } else {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = 0.dp,
                    top = 0.dp,
                    end = if (readBoolean(showHomeRail) && destination == AppDestination.HOME) 0.dp else 92.dp,
                    bottom = 0.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            when (destination) {
                // The theme catalog gets only the UI state and the route callback.
                AppDestination.DASHBOARD_THEMES -> DashboardCatalogHomeScreen(
                    appUi,
                    onNavigationRoute,
                )
                AppDestination.DATA -> {
                    val onClose = remember(onSelectTab) { { onSelectTab(AppDestination.HOME) } }
                    // The map key comes from the app config. The search page only counts as
                    // visible while no route is pushed over it.
                    AddressSearchLocalScreen(
                        appUi.addressSearch,
                        appUi.appConfig.string("baidu_map_android_ak"),
                        onClose,
                        onNavigationRoute,
                        onAddressPicked,
                        onSavedPlaceClick,
                        page = AddressNearbySearchPage(
                            null,
                            appUi.routeStack,
                            appUi.selectedDestination,
                            title,
                        ),
                        searchPageVisible = appUi.routeStack.isEmpty(),
                    )
                }
                else -> {
                    // Remembered against the state object, so the home screen receives a stable
                    // callback that writes the rail flag.
                    val onShowTabRailChange = remember(showHomeRail) {
                        { value: Boolean -> writeBoolean(showHomeRail, value) }
                    }
                    // The rail flag is passed as the home screen's expanded argument. Expanding
                    // the home scene therefore hides the rail and removes the end padding in one
                    // step.
                    OtherVehicleHomeScreen(
                        title,
                        readBrandSelection(brandSelection)?.modelIdentifier,
                        appUi,
                        repository,
                        onNavigationRoute,
                        onHomeSavedPlaceClick,
                        readBoolean(showHomeRail),
                        onShowTabRailChange,
                    )
                }
            }
        }
        // The home screen can hide the rail; every other destination always shows it.
        if (!(readBoolean(showHomeRail) && destination == AppDestination.HOME)) {
            // Tapping the destination that is already shown calls onRefresh instead of reselecting
            // it.
            val onSelect = remember(destination, brandAcceptance, onRefresh, onNavigationRoute, onSelectTab) {
                { target: AppDestination ->
                    if (target == destination) onRefresh() else onSelectTab(target)
                }
            }
            // Vertically centered at the end edge, 24.dp in, which is inside the 92.dp reserved by
            // the content padding.
            OtherVehicleTabRail(
                destination,
                onSelect,
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 24.dp),
            )
        }
    }
}

// Locks the profile to portrait and everything else to landscape, restoring the previous orientation on dispose.
private fun DisposableEffectScope.lockOrientationForDestination(
    activity: Activity?,
    destination: AppDestination,
): DisposableEffectResult {
    // Captured before the change so disposal can put it back. A null activity gives null, and
    // nothing is changed or restored.
    val previousOrientation = activity?.requestedOrientation
    // The profile is the only destination locked to portrait; all others are locked to landscape.
    activity?.requestedOrientation = if (destination == AppDestination.PROFILE) {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    } else {
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }
    return onDispose {
        // Only restores when a value was captured, so a missing activity leaves the orientation
        // alone.
        if (previousOrientation != null) activity?.requestedOrientation = previousOrientation
    }
}

// A pending saved-place navigation is dropped once the screen stops.
private fun DisposableEffectScope.observeSavedPlaceLifecycle(
    owner: LifecycleOwner,
    state: MutableState<Pair<AddressPlace, AnalyticsAttempt>?>,
): DisposableEffectResult {
    // Only ON_STOP cancels; a pause keeps the pending navigation so a permission dialog can come
    // and go.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) cancelSavedPlaceNavigation(state)
    }
    owner.lifecycle.addObserver(observer)
    // Disposal also cancels, so a brand or owner change cannot leave an analytics attempt open.
    return onDispose {
        owner.lifecycle.removeObserver(observer)
        cancelSavedPlaceNavigation(state)
    }
}

/**
 * Uses screen coordinates, unlike the home page helpers, which use root or window bounds.
 */
private fun updateBackdropPosition(source: FrostedBackdropSource, coordinates: LayoutCoordinates) {
    source.position = coordinates.positionOnScreen()
}

// Records the content into the backdrop layer and draws it from there.
private fun ContentDrawScope.recordIntoBackdrop(layer: GraphicsLayer) {
    // Records first and then draws the layer, in the same order as the inline drawWithContent in
    // the landscape root.
    layer.record { this@recordIntoBackdrop.drawContent() }
    drawLayer(layer)
}

internal fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * A null run falls back to the theme catalog route.
 */
private fun onDashboardRunSelected(onRoute: (AppRoute) -> Unit, run: AppRoute.DashboardRun?) { onRoute(run ?: AppRoute.ThemeCatalog) }

private fun readSavedPlace(state: MutableState<Pair<AddressPlace, AnalyticsAttempt>?>): Pair<AddressPlace, AnalyticsAttempt>? = state.value

/**
 * Finishes the pending attempt as "cancelled" at the "location_permission" step, then clears the
 * state. With nothing pending, it only writes null.
 */
internal fun cancelSavedPlaceNavigation(state: MutableState<Pair<AddressPlace, AnalyticsAttempt>?>) {
    readSavedPlace(state)?.second?.finish("cancelled", "location_permission")
    writeSavedPlace(state, null)
}

/**
 * The caller's handler always runs first. On a grant the pending pair is left in place for
 * confirmSavedPlaceNavigation; on a denial the attempt is finished as failed with reason
 * "permission_denied" and cleared.
 */
private fun onLocationPermissionResult(onPermission: (Boolean) -> Unit, state: MutableState<Pair<AddressPlace, AnalyticsAttempt>?>, granted: Boolean) {
    onPermission(granted)
    if (!granted) {
        readSavedPlace(state)?.second?.finish("failed", "location_permission", mapOf("reason" to "permission_denied"))
        writeSavedPlace(state, null)
    }
}

/**
 * The attempt is not finished here; it is passed inside StartSavedPlaceNavigation so the receiver
 * can complete it. The pending state is cleared even when nothing was pending.
 */
private fun confirmSavedPlaceNavigation(state: MutableState<Pair<AddressPlace, AnalyticsAttempt>?>, onStart: (AddressPlace, AddressDetailAction) -> Unit) {
    readSavedPlace(state)?.let { (place, attempt) -> onStart(place, AddressDetailAction.StartSavedPlaceNavigation(attempt)) }
    writeSavedPlace(state, null)
}

// An unset saved place opens its editor; a set one asks for location permission before navigating.
private fun onSavedPlaceKindClicked(store: AddressSavedPlaceStore, onEdit: (AppRoute) -> Unit, onStart: () -> Unit, state: MutableState<Pair<AddressPlace, AnalyticsAttempt>?>, kind: AddressSavedPlaceKind) {
    // Ignores taps while a navigation is pending, so a double tap during the permission request
    // cannot start a second attempt.
    if (readSavedPlace(state) != null) return
    val place = store.read(kind)
    // The category is the enum name in lowercase, so HOME becomes "home" and WORK becomes "work".
    val analyticsFields = mapOf(
        "feature" to "saved_place_navigation",
        "source" to "other_vehicle_home",
        "category" to kind.name.lowercase(Locale.ROOT),
        "provider" to "baidu",
    )
    // An unset place only logs a one-off event with action "open_editor" and opens the editor for
    // that kind; no attempt or pending state is created.
    if (place == null) {
        AnalyticsRuntime.trackEvent("saved_place_navigation", analyticsFields + ("action" to "open_editor"))
        onEdit(AppRoute.AddressSavedPlaceEditor(kind))
    } else {
        // The attempt records the permission step before it is stored, so a later cancel or
        // failure is reported at "location_permission".
        val attempt = AnalyticsAttempt("saved_place_navigation", analyticsFields)
        attempt.step("location_permission")
        writeSavedPlace(state, place to attempt)
        onStart()
    }
}

/**
 * Switches on the view model's UI state: a spinner while loading, a retry screen on failure, and
 * the ready screen otherwise. The state is collected with lifecycle awareness, so collection
 * pauses below STARTED.
 */
@Composable
private fun OtherVehicleRootScreenContent(
    viewModel: OtherVehicleViewModel,
    activeRunId: String?,
    onRouteSelected: (AppRoute) -> Unit,
    onAppDestinationSelected: (AppDestination) -> Unit
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val systemDestination = LocalAppSurfaceDestination.current
    // Reports the tap to the caller, then to the view model together with the surface destination
    // when one is provided. The trailing Unit makes the lambda return Unit. It is not remembered,
    // so each recomposition builds a new lambda.
    val selectAppDestination = { destination: AppDestination ->
        onAppDestinationSelected(destination)
        systemDestination?.let { viewModel.selectDestination(it, destination) }
        Unit
    }
    when (val state = uiState) {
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

/**
 * Shows the route for the displayed destination and overlays the settings sheet whenever a
 * settings request exists. Destination taps go through selectDestination, which turns a repeated
 * HOME tap into a settings or dashboard action.
 */
@Composable
private fun OtherVehicleReadyScreen(
    state: OtherVehicleUiState.Ready,
    viewModel: OtherVehicleViewModel,
    activeRunId: String?,
    onRouteSelected: (AppRoute) -> Unit,
    onAppDestinationSelected: (AppDestination) -> Unit
) {
    val activeSettingsDevice = state.activeSettingsDevice
    // True as soon as at least one authorized device exists, whether or not it is the active one.
    val canReplaceAuthorizedDevice = state.authorizedDevices.isNotEmpty()
    // Rebuilt when the selected destination, the caller callback or the active device changes, so
    // the HOME re-tap check uses current values.
    val selectDestination = remember(state.selectedAppDestination, onAppDestinationSelected, state.activeDevice) {
        { destination: AppDestination ->
            onAppDestinationSelected(destination)
            // The caller is notified before this check, even on a re-tap. A second HOME tap opens
            // the settings entry when no device is active; otherwise either branch opens a
            // DashboardRun for OtherVehicleDashboardAgent.RUN_ID.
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
                // Any other tap updates the view model with the one-argument selectDestination,
                // unlike the root, which passes the surface destination as well.
                viewModel.selectDestination(destination)
            }
        }
    }
    Box(Modifier.fillMaxSize().testTag("other_vehicle_ready")) {
        // The route follows displayDestination, which can differ from selectedAppDestination, the
        // value the HOME re-tap check reads.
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
                    onRouteSelected(AppRoute.DashboardRun(themeId = it))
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
        // Placed after the route in the Box, so the sheet is drawn above it and receives touches
        // first.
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
    // Adds the failure test tag; the layout and retry button come from FailureScreen.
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

/**
 * Landscape variant of the view-model root. Failure shows the retry screen, and any state other
 * than Ready renders nothing, including Loading. Every callback is remembered so the routes
 * receive stable lambdas.
 */
@Composable
private fun OtherVehicleLandscapeRootScreenContent(
    viewModel: OtherVehicleViewModel,
    activeRunId: String?,
    onRouteSelected: (AppRoute) -> Unit,
    onAppDestinationSelected: (AppDestination) -> Unit
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val systemDestination = LocalAppSurfaceDestination.current
    // Same behaviour as the portrait selector, but remembered against its three inputs.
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
    // Loading reaches this line and returns with an empty composition.
    val ready = uiState as? OtherVehicleUiState.Ready ?: return
    val activeSettingsDevice = ready.activeSettingsDevice
    val canReplaceAuthorizedDevice = ready.authorizedDevices.isNotEmpty()
    // Each handler ends with Unit so the lambda type is () -> Unit whatever openSettings returns.
    val onAddDevice = remember(viewModel) {
        { viewModel.openSettings(OtherVehicleSettingsStep.ENTRY); Unit }
    }
    val onStartPairing = remember(viewModel) {
        { viewModel.openSettings(OtherVehicleSettingsStep.TOKEN_SETUP); Unit }
    }
    val onOpenAuthorizedDevices = remember(onRouteSelected) {
        { onRouteSelected(AppRoute.ObdConnection); Unit }
    }
    // Keyed on the active device even though the lambda only uses its argument, so it is rebuilt
    // on each device change.
    val onConnectSelectedDevice = remember(activeSettingsDevice, viewModel) {
        { device: ObdDevice? -> viewModel.selectAuthorizedDevice(device); viewModel.openSettings(OtherVehicleSettingsStep.TOKEN_SETUP); Unit }
    }
    val onOpenThemePreview = remember(onRouteSelected) {
        { runId: String -> onRouteSelected(AppRoute.DashboardRun(themeId = runId)) }
    }
    val onOpenDeviceSettings = remember(viewModel) {
        { viewModel.openSettings(OtherVehicleSettingsStep.ENTRY) }
    }

    Box(Modifier.fillMaxSize().testTag("other_vehicle_ready")) {
        Row(Modifier.fillMaxSize()) {
            // The theme route takes the whole row and includes its own rail. The settings sheet is
            // only composed in the other branch, so a settings request is not shown while themes
            // are displayed.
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
                            // Same re-tap rule as the portrait screen, except that the run opened
                            // here uses the theme id "navigation-dashboard".
                            if (ready.activeDevice == null) {
                                viewModel.openSettings(OtherVehicleSettingsStep.ENTRY)
                            } else {
                                onRouteSelected(AppRoute.DashboardRun(themeId = "navigation-dashboard"))
                            }
                        } else {
                            selectAppDestination(destination)
                        }
                        Unit
                    }
                }
                // Takes all the row width, and the settings sheet below is layered over the route
                // inside this Box.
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
                        // The outer branch already handles themes; this arm only keeps the when
                        // exhaustive.
                        AppDestination.DASHBOARD_THEMES -> Unit
                        AppDestination.DATA -> DataRoute(activeDevice = activeSettingsDevice, onBack = { selectAppDestination(AppDestination.HOME) }, onOpenSettings = onOpenDeviceSettings, onAppDestinationSelected = selectAppDestination, embedded = false, activeDestination = ready.displayDestination, onPrimaryAction = { selectAppDestination(AppDestination.HOME) }, includeNavigationRail = true)
                        AppDestination.PROFILE -> ProfileRoute(onBack = { selectAppDestination(AppDestination.HOME) }, onAppDestinationSelected = selectAppDestination, embedded = false, activeDestination = ready.displayDestination, onPrimaryAction = { selectAppDestination(AppDestination.HOME) }, includeNavigationRail = true)
                    }
                    // The arguments follow the same order as the named call in the portrait
                    // screen: dismiss, authorize, open scanner, close scanner, scan result, select
                    // device.
                    if (ready.settingsRequest != null) OtherVehicleSettingsSheet(ready, viewModel::dismissSettings, viewModel::authorize, viewModel::openScanner, viewModel::closeScanner, viewModel::authorizeScanResult, viewModel::selectAuthorizedDevice)
                }
            }
        }
    }
}

/**
 * A 56.dp-wide vertical pill with four fixed destinations. Each item is a 44.dp touch box inside
 * 6.dp padding, with 12.dp between items, so the rail is 4 × 44 + 3 × 12 + 12 = 224.dp tall.
 */
@Composable
internal fun OtherVehicleTabRail(
    selected: AppDestination,
    onSelect: (AppDestination) -> Unit,
    modifier: Modifier
) {
    // A corner radius of 28.dp is half the width, so the ends are fully rounded.
    MaodouGlassCard(
        modifier = modifier.width(56.dp),
        shape = RoundedCornerShape(28.dp)
    ) {
        Column(
            modifier = Modifier.padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The labels are paired with the destinations but only the destination reaches the
            // icon, so the label text is not drawn.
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
                                // A 22.dp radius on a 44.dp box makes the selection highlight a
                                // circle.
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

/**
 * Centers a title, a message and a retry button. The retry button has its own test tag, separate
 * from the caller's tag on the outer Box.
 */
@Composable
private fun FailureScreen(
    title: String,
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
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
            Button(onClick = onRetry, modifier = Modifier.testTag("other_vehicle_failure_retry")) {
                Text("重试")
            }
        }
    }
}

/**
 * Hosts the paged home stage for one brand. It loads the model catalog, builds an
 * OtherVehicleHomePaging keyed on brand, repository and density, and measures the page and content
 * bounds that gestures and snapshots rely on. Swipes are only handled while collapsed. A lifecycle
 * pause cancels any swipe and collapses the scene.
 */
@Composable
private fun OtherVehicleHomeScreen(
    brand: String,
    modelId: String?,
    state: AppUiState,
    brands: VehicleBrandRepository,
    onNavigate: (AppRoute) -> Unit,
    onSavedPlace: (AddressSavedPlaceKind) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val acceptance = otherVehicleRootAcceptance()
    val activity = context.findHomeActivity()
    val catalogStateValue = brands.state.collectAsState()
    val catalogState by catalogStateValue
    // Runs once per repository instance; the catalog state then updates through collectAsState.
    LaunchedEffect(brands) { brands.loadModels() }
    val selectedModel = catalogState.selectedModel(brand, modelId)
    val waitingForModelCatalog = catalogState.waitingForModelCatalog(modelId)
    val coroutineScope = rememberCoroutineScope()
    var pageBounds by remember { mutableStateOf(Rect.Zero) }
    // Kept as a state object as well as a delegate, because canDropAt needs the MutableState
    // itself while the capture lambda reads the delegate.
    val contentBoundsState = remember { mutableStateOf(Rect.Zero) }
    var contentBounds by contentBoundsState
    val cardBounds = remember { mutableStateOf<Map<String, Rect>>(emptyMap()) }
    val haptic = LocalHapticFeedback.current
    val anchorBounds = remember { mutableStateOf(Rect.Zero) }
    val stackSize = remember { mutableStateOf(IntSize.Zero) }
    val anchorOffset = remember { mutableStateOf(IntOffset.Zero) }
    // Captures the visible page area: horizontal extent of the content, vertical extent of the page.
    val captureCurrentPage by rememberUpdatedState(
        remember(activity) {
            // The bounds are read through delegates when the lambda runs, not when it is created,
            // so the snapshot rectangle follows the latest layout even though the lambda is only
            // rebuilt when the activity changes.
            suspend {
                captureOtherVehicleHomePage(
                    activity?.window,
                    Rect(
                        left = contentBounds.left,
                        top = pageBounds.top,
                        right = contentBounds.right,
                        bottom = pageBounds.bottom,
                    ),
                )
            }
        },
    )
    val density = LocalDensity.current
    // Recreated when the brand, repository or screen density changes; a new object starts from the
    // stored style for the brand. The capture lambda goes through the updated-state delegate, so
    // it always calls the current capture function.
    val paging = remember(brand, brands, density.density) {
        OtherVehicleHomePaging(
            brands.homeStyle(brand),
            coroutineScope,
            suspend { captureCurrentPage() },
            { style -> saveHomeStyle(brands, brand, style) },
            { haptic.performHapticFeedback(HapticFeedbackType.LongPress) },
            ::reduceMotionEnabled,
            density.density,
        )
    }
    val style = paging.style
    // Runs after every successful composition. Settled is true only when the paging object is
    // neither settling nor mid-swipe.
    SideEffect {
        acceptance.notifyHomeState(style, !paging.settling && !paging.paging, paging)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentExpanded = rememberUpdatedState(onExpandedChange)
    // Rebuilt with each new paging object, so the old one is cancelled by PagingDisposable before
    // the new one takes over.
    DisposableEffect(lifecycleOwner, paging) {
        observePagingLifecycle(lifecycleOwner, paging, currentExpanded)
    }
    // Location updates are only requested when style 2 is not shown and the scene is collapsed.
    OtherVehicleHomeLocationEffect(style != 2 && !expanded)
    // Back collapses the expanded scene before any outer back handling runs.
    BackHandler(enabled = expanded) { onExpandedChange(false) }
    // The style is passed as canDropAt's first parameter, the content bounds as its trigger
    // rectangle and the card anchors as its tab rectangles. A gesture only starts where that test
    // passes.
    val currentGestureAllowed by rememberUpdatedState(
        remember(style, density, expanded, paging) {
            { anchor: Offset ->
                canDropAt(style, density, expanded, paging, contentBoundsState, cardBounds, anchor)
            }
        },
    )
    // The first onGloballyPositioned sees the full page before insets and padding, and feeds
    // pageBounds, the anchor rectangle and the paging viewport. The second sees the padded content
    // and feeds contentBounds. The end inset is not applied.
    val pageModifier = Modifier
        .fillMaxSize()
        .onGloballyPositioned { layoutCoordinates ->
            onPagingLayout(paging, anchorBounds, layoutCoordinates)
            pageBounds = layoutCoordinates.boundsInRoot()
        }
        .drawWithContent { drawContent() }
        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Start + WindowInsetsSides.Top + WindowInsetsSides.Bottom))
        .padding(start = 19.dp, top = 12.dp, bottom = 12.dp)
        .onGloballyPositioned { contentBounds = it.boundsInRoot() }
        .semantics { applyHomeStyleActions(expanded, paging, style) }
        .pointerInput(paging, expanded) {
            // pointerInput restarts when paging or expanded changes. While expanded, no detector
            // runs at all.
            if (!expanded) detectOtherVehicleHomePaging(paging) { anchor -> currentGestureAllowed(anchor) }
        }
    BoxWithConstraints(modifier = pageModifier) {
        // BoxWithConstraints gives the stage the padded content size; all its width and height
        // fractions are taken of that size.
        OtherVehicleHomeStage(
            page = style,
            paging = paging,
            cockpitEnabled = expanded,
            acceptance = acceptance,
            model = selectedModel,
            modelLoading = waitingForModelCatalog,
            modelKey = modelId,
            scope = coroutineScope,
            repository = brands,
            onNavigate = onNavigate,
            onSceneClick = onExpandedChange,
            state = state,
            seriesName = brand,
            onSavedPlace = onSavedPlace,
            catalogState = catalogStateValue,
            toggledAnchors = cardBounds,
            stackSize = stackSize,
            anchorOffset = anchorOffset,
        )
    }
}

private fun anchorBounds(anchorBounds: MutableState<Rect>): Rect = anchorBounds.value

private fun triggerBounds(triggerBounds: MutableState<Rect>): Rect = triggerBounds.value

private fun tabBounds(tabBounds: MutableState<Map<String, Rect>>): Map<String, Rect> = tabBounds.value

// 保存首页样式
internal fun saveHomeStyle(repository: VehicleBrandRepository, brandId: String, style: Int) {
    repository.saveHomeStyle(brandId, style)
}

/**
 * ContextClick gives a lighter tick than the LongPress feedback the paging object gets.
 */
private fun HapticFeedback.performClickFeedback() {
    performHapticFeedback(HapticFeedbackType.ContextClick)
}

/**
 * ValueAnimator.areAnimatorsEnabled returns false when the system animator duration scale is off.
 * In that case this reports reduced motion to the paging object.
 */
internal fun reduceMotionEnabled(): Boolean = !ValueAnimator.areAnimatorsEnabled()

/**
 * Does nothing when no acceptance value is present. Otherwise it forwards the style, the caller's
 * settled flag and the live paging flag.
 */
internal fun OtherVehicleRootAcceptance?.notifyHomeState(
    homeStyle: Int,
    settled: Boolean,
    paging: OtherVehicleHomePaging,
) {
    this?.onHomeState(
        homeStyle,
        settled,
        paging.paging,
    )
}

// 观察生命周期
internal fun DisposableEffectScope.observePagingLifecycle(
    lifecycleOwner: LifecycleOwner,
    paging: OtherVehicleHomePaging,
    onPagingChangeState: State<(Boolean) -> Unit>,
): DisposableEffectResult {
    // On pause, any swipe is cancelled and the latest expand callback is called with false, so the
    // screen comes back collapsed.
    val observer =
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                paging.cancel()
                readBooleanCallback(onPagingChangeState)(false)
            }
        }
    lifecycleOwner.lifecycle.addObserver(observer)
    // PagingDisposable removes the observer and cancels paging, so disposal also stops a swipe in
    // progress.
    return PagingDisposable(lifecycleOwner, observer, paging)
}

internal fun resetPagingCallback(onPagingChange: (Boolean) -> Unit) {
    onPagingChange(false)
}

// 位置不在任何标签区域内、且落在当前首页样式的可用区域时返回 true
internal fun canDropAt(
    centerX: Int,
    density: Density,
    dragTargetVisible: Boolean,
    paging: OtherVehicleHomePaging,
    triggerBounds: MutableState<Rect>,
    tabBounds: MutableState<Map<String, Rect>>,
    dragOffset: Offset,
): Boolean {
    // Width and height of the content rectangle. Before the first layout the rectangle is
    // Rect.Zero, so both are 0.
    val frameWidth = triggerBounds.value.right - triggerBounds.value.left
    val blueHeight = triggerBounds.value.bottom - triggerBounds.value.top

    // The same fractions size the stage card in OtherVehicleHomeStage: 0.62 of the width for style
    // 1, 0.53 otherwise. On an 800px-wide content area that is 496px or 424px.
    val pillClearWidth = frameWidth * if (centerX == 1) 0.62f else 0.53f

    val pillClearGap = with(density) { 12.dp.toPx() }
    val blueGuard = with(density) { 64.dp.toPx() }

    // The drag offset is relative to the content rectangle; adding its top-left gives the point in
    // the coordinates of the anchor rectangles.
    val globalDropPoint = triggerBounds.value.topLeft + dragOffset

    // Blocked while the scene is expanded or a swipe is running, whatever the position.
    if (dragTargetVisible || paging.paging) return false

    // Any anchor rectangle containing the point blocks the drop.
    if (tabBounds.value.values.any { it.contains(globalDropPoint) }) return false

    // Style 0, left column: only a 12.dp band starting at 63% of the height passes, lining up with
    // the gap under the 0.63-height card. At 600px and density 2 that band is y 378 to 402. On the
    // right, everything above the bottom 64.dp passes, which is y below 472.
    return when (centerX) {
        0 ->
            if (dragOffset.x <= pillClearWidth) {
                dragOffset.y >= blueHeight * 0.63f &&
                    dragOffset.y <= blueHeight * 0.63f + pillClearGap
            } else {
                dragOffset.y < blueHeight - blueGuard
            }

        // Style 1, left side: only the bottom 64.dp passes. On the right, the 64.dp strip ending
        // 6.dp above 58% of the height is blocked. At 600px and density 2, bandBottom is 348 − 12
        // = 336, so y 208 to 336 fails and the rest passes.
        1 ->
            if (dragOffset.x <= pillClearWidth) {
                dragOffset.y >= blueHeight - blueGuard
            } else {
                val bandBottom = blueHeight * 0.58f - pillClearGap / 2f
                !(dragOffset.y >= bandBottom - blueGuard && dragOffset.y <= bandBottom)
            }

        else -> true
    }
}

/**
 * Stores the window bounds as the anchor and gives the paging object the layout size in pixels as
 * its viewport.
 */
internal fun onPagingLayout(
    paging: OtherVehicleHomePaging,
    anchorBounds: MutableState<Rect>,
    coordinate: LayoutCoordinates,
) {
    setAnchorBounds(anchorBounds, coordinate.boundsInWindow())
    paging.viewport(coordinate.size.width.toFloat(), coordinate.size.height.toFloat())
}

// 剪裁 ContentDrawScope
@Suppress("DEPRECATION")
private fun ContentDrawScope.clipToContent() {
    // The cast gives access to drawContext, so the canvas can be saved and clipped directly.
    val scope = this as DrawScope
    val right = size.width + 1f
    val bottom = size.height
    val clipOp = ClipOp.Intersect
    val drawContext = scope.drawContext
    val cachedSize = drawContext.size
    drawContext.canvas.save()
    try {
        // The clip extends 1px past the left and right edges and matches the height exactly.
        drawContext.transform.clipRect(-1f, 0f, right, bottom, clipOp)
        drawContent()
    } finally {
        // Restoring in finally keeps the save and restore balanced and puts back the cached size
        // even if drawing the content throws.
        drawContext.canvas.restore()
        drawContext.size = cachedSize
    }
}

internal fun onRootLayout(
    rootBounds: MutableState<Rect>,
    coordinate: LayoutCoordinates,
) {
    // Window coordinates, like onPagingLayout's anchor bounds.
    setRootBounds(rootBounds, coordinate.boundsInWindow())
}

/**
 * Exposes next and previous style switching to accessibility services. Both actions are rebuilt
 * from the values passed on this semantics pass.
 */
internal fun SemanticsPropertyReceiver.applyHomeStyleActions(
    isOtherVehicleVisible: Boolean,
    paging: OtherVehicleHomePaging,
    pagingStyle: Int,
) {
    val actions = mutableListOf<CustomAccessibilityAction>()

    actions +=
        createNextStyleAction(
            isOtherVehicleVisible = isOtherVehicleVisible,
            paging = paging,
            pagingStyle = pagingStyle,
        )

    actions +=
        createPreviousStyleAction(
            isOtherVehicleVisible = isOtherVehicleVisible,
            paging = paging,
            pagingStyle = pagingStyle,
        )

    customActions = actions
}

/**
 * Returns false without moving when the scene is expanded or a swipe is running, or when
 * nextOtherVehicleHomeStyle gives back the same style. Otherwise it starts a forward advance and
 * reports true.
 */
private fun createNextStyleAction(
    isOtherVehicleVisible: Boolean,
    paging: OtherVehicleHomePaging,
    pagingStyle: Int,
): CustomAccessibilityAction =
    CustomAccessibilityAction(
        label = "切换下一种首页样式",
    ) {
        val isAnimating = isOtherVehicleVisible || paging.paging
        if (isAnimating) return@CustomAccessibilityAction false

        val nextStyle =
            nextOtherVehicleHomeStyle(
                pagingStyle,
                true,
            )
        val changed = nextStyle != pagingStyle
        if (changed) {
            paging.advance(true)
        }
        changed
    }

/**
 * Mirror of the next action: it asks nextOtherVehicleHomeStyle with false and advances backward
 * only when the style would change.
 */
private fun createPreviousStyleAction(
    isOtherVehicleVisible: Boolean,
    paging: OtherVehicleHomePaging,
    pagingStyle: Int,
): CustomAccessibilityAction =
    CustomAccessibilityAction(
        label = "切换上一种首页样式",
    ) {
        val isAnimating = isOtherVehicleVisible || paging.paging
        if (isAnimating) return@CustomAccessibilityAction false

        val prevStyle =
            nextOtherVehicleHomeStyle(
                pagingStyle,
                false,
            )
        val changed = prevStyle != pagingStyle
        if (changed) {
            paging.advance(false)
        }
        changed
    }

/**
 * The effect result returned by observePagingLifecycle. Disposal detaches the observer before
 * cancelling paging, so a late pause cannot call into a cancelled object.
 */
private data class PagingDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val paging: OtherVehicleHomePaging,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        paging.cancel()
    }
}

// Content of the vehicle home stage: page 1 shows the vehicle card beside the map and clock,
// page 2 shows only the full-size scene, any other page shows the music layout.
@Composable
internal fun BoxWithConstraintsScope.OtherVehicleHomeStage(
    page: Int,
    paging: OtherVehicleHomePaging,
    cockpitEnabled: Boolean,
    acceptance: OtherVehicleRootAcceptance?,
    model: OtherVehicleModel?,
    modelLoading: Boolean,
    modelKey: String?,
    scope: CoroutineScope,
    repository: VehicleBrandRepository,
    onNavigate: (AppRoute) -> Unit,
    onSceneClick: (Boolean) -> Unit,
    state: AppUiState,
    seriesName: String?,
    onSavedPlace: (AddressSavedPlaceKind) -> Unit,
    catalogState: State<VehicleBrandCatalogState>,
    toggledAnchors: MutableState<Map<String, Rect>>,
    stackSize: MutableState<IntSize>,
    anchorOffset: MutableState<IntOffset>,
) {
    // Page 1 uses 0.62 of the width and other pages 0.53. With an 800.dp maximum width the stage
    // is 496.dp or 424.dp.
    val stageWidth = maxWidth * (if (page == 1) 0.62f else 0.53f)
    val slotWidth = maxWidth

    // The offset is read inside the graphicsLayer block, so swipe movement only updates the layer
    // and does not recompose the cards. clip keeps translated content inside the Box.
    Box(
        modifier = Modifier.fillMaxSize().onGloballyPositioned { stackSize.value = it.size }.graphicsLayer {
            clip = true
            shape = RectangleShape
            translationX = paging.offset
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // When expanded, no cards are drawn and only the full-size scene remains.
        if (!cockpitEnabled) {
            if (page == 1) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Empty card that sits exactly under the scene drawn later at TopStart with
                    // the same width and full height.
                    MaodouGlassCard(
                        modifier = Modifier.width(stageWidth).fillMaxHeight(),
                        shape = RoundedCornerShape(24.dp),
                    ) {}
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Map height is 0.58 of the height minus 6.dp. The clock takes the rest
                        // after the 12.dp gap: at 400.dp that is 226.dp for the map and 162.dp for
                        // the clock.
                        OtherVehicleMapCard(
                            state = state,
                            onNavigate = onNavigate,
                            onSavedPlace = onSavedPlace,
                            modifier = Modifier.fillMaxWidth()
                                .height(this@OtherVehicleHomeStage.maxHeight * 0.58f - 6.dp),
                        )
                        OtherVehicleClockCard(
                            theme = state.themeData,
                            modifier = Modifier.fillMaxWidth().weight(1f),
                        )
                    }
                }
            } else if (page != 2) {
                // Layout for any page other than 1 and 2: stage card and music card on the left,
                // and the map filling the remaining width.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier.width(stageWidth).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The same 0.63 fraction is used for the scene height below, so the scene
                        // covers this card exactly.
                        MaodouGlassCard(
                            modifier = Modifier.fillMaxWidth().height(this@OtherVehicleHomeStage.maxHeight * 0.63f),
                            shape = RoundedCornerShape(24.dp),
                        ) {}
                        OtherVehicleMusicCard(
                            state = state,
                            modifier = Modifier.fillMaxWidth().weight(1f),
                        )
                    }
                    OtherVehicleMapCard(
                        state = state,
                        onNavigate = onNavigate,
                        onSavedPlace = onSavedPlace,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
            }
        }

        // Page 2 and expanded mode both show the scene at the full stage size without rounded
        // clipping.
        val completeCockpit = cockpitEnabled || page == 2
        val sceneWidth = if (completeCockpit) slotWidth else stageWidth
        // Page 1 scenes fill the height. The default layout scene is 0.63 of it, matching its
        // card; at 400.dp that is 252.dp.
        val sceneHeight = when {
            completeCockpit -> this@OtherVehicleHomeStage.maxHeight
            page == 1 -> this@OtherVehicleHomeStage.maxHeight
            else -> this@OtherVehicleHomeStage.maxHeight * 0.63f
        }
        val stageModifier = Modifier.width(sceneWidth).height(sceneHeight)
            .then(if (completeCockpit) Modifier else Modifier.clip(RoundedCornerShape(24.dp)))
            .otherVehicleAcceptanceBounds(acceptance, "vehicleStage")
        val modelError = catalogState.value.modelError
        // Loading takes priority over an error. The failure text additionally requires a requested
        // model key and a catalog error; otherwise no message is shown.
        val emptyMessage = when {
            model == null && modelLoading -> "正在加载 3D 模型…"
            model == null && modelKey != null && modelError != null -> "加载失败，点击重试"
            else -> null
        }
        // A retry handler only exists for a finished, failed load of a requested model; it
        // relaunches loading on the screen's scope.
        val onReload: (() -> Unit)? =
            if (model == null && modelKey != null && catalogState.value.modelError != null && !modelLoading) {
                remember<() -> Unit>(scope, repository) { { scope.launch { loadOtherVehicleModels(repository) } } }
            } else null
        val onStageClick = remember<() -> Unit>(onNavigate) { { otherVehicleHomeScreenOpenBrandSelection(onNavigate) } }
        val onRenderStatus = remember<(OtherVehicleRenderStatus) -> Unit>(acceptance) {
            { status -> acceptance.otherVehicleHomeScreenReportRenderStatus(status) }
        }
        // Each reported rect is added to, or replaces, its key in the shared map that canDropAt
        // reads as blocked areas.
        val onAnchor = remember<(String, Rect) -> Unit> {
            { key, rect -> toggledAnchors.value = toggledAnchors.value + (key to rect) }
        }
        // The scene receives !paging.paging, so it gets false while a swipe runs. Acceptance
        // overrides for paint, plates and models are null when no acceptance value is present.
        OtherVehicleHomeScene(
            model,
            stageModifier,
            onStageClick,
            page == 2,
            cockpitEnabled,
            onSceneClick,
            acceptance?.paint,
            acceptance?.plates,
            acceptance?.models,
            onRenderStatus,
            !paging.paging,
            emptyMessage,
            model == null && modelLoading,
            onReload,
            onAnchor,
        )

        // The welcome strip appears on page 1 only: 48.dp tall, at the bottom of the stage card,
        // lifted 16.dp.
        if (page == 1 && !cockpitEnabled) {
            OtherVehicleCockpitWelcome(
                snapshot = state.themeData,
                modelName = model?.seriesDisplayName ?: seriesName.orEmpty(),
                speedUnit = state.settings.speedUnit,
                modifier = Modifier.width(stageWidth).height(48.dp)
                    .align(Alignment.BottomStart)
                    .padding(start = 20.dp, end = 20.dp)
                    .offset(y = (-16).dp),
            )
        }
    }

    // While a swipe holds a snapshot of the previous page, it is drawn over the stage and shrunk
    // toward its left-center edge.
    paging.outgoing?.let { outgoing ->
        Image(
            bitmap = outgoing,
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier.graphicsLayer {
                transformOrigin = TransformOrigin(0f, 0.5f)
                scaleX = 1f - paging.outgoingScale
                scaleY = scaleX
            }.layout { measurable, constraints ->
                val size = stackSize.value
                // Shifts the scaled image by half of the width it lost so it stays centered. At
                // 1000px and a scale loss of 0.2 the image is 800px wide and moves right by 100px.
                // Before the first size arrives, the anchor offset is used instead.
                val compensationOffset = when {
                    size.width > 0 -> (size.width - size.width * (1f - paging.outgoingScale)) * 0.5f
                    else -> anchorOffset.value.x.toFloat()
                }
                val placeable = measurable.measure(constraints)
                layout(placeable.width, placeable.height) {
                    placeable.placeRelative(compensationOffset.roundToInt(), 0)
                }
            },
        )
    }

    // Three dots, one per style index 0 to 2, pulled 15.dp into the 19.dp start padding. The dot
    // for indicatorStyle is nearly opaque and the rest are faint.
    if (!cockpitEnabled) {
        Column(
            modifier = Modifier.align(Alignment.CenterStart).offset(x = (-15).dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            for (i in 0 until 3) {
                Box(
                    modifier = Modifier.size(7.dp).background(
                        MaodouColors.primaryText.copy(alpha = if (i == paging.indicatorStyle) 0.95f else 0.09f),
                        RoundedCornerShape(3.dp)
                    )
                )
            }
        }
    }
}

internal fun OtherVehicleHomePaging.otherVehicleHomeScreenIncomingTranslation(graphicsLayer: GraphicsLayerScope) {
    // Applies the paging object's incoming offset vertically, on the layer only.
    with(graphicsLayer) { translationY = incomingTranslation }
}

internal fun otherVehicleHomeScreenOpenBrandSelection(onNavigate: (AppRoute) -> Unit) {
    // Every tap on the stage opens brand selection.
    onNavigate(AppRoute.VehicleBrandSelection)
}

internal fun OtherVehicleRootAcceptance?.otherVehicleHomeScreenReportRenderStatus(status: OtherVehicleRenderStatus) {
    // Does nothing when there is no acceptance value or it has no render status handler.
    this?.onRenderStatus?.invoke(status)
}

internal fun CoroutineScope.otherVehicleHomeScreenLoadBrands(repository: VehicleBrandRepository) {
    // Launches on the receiver scope and returns at once, without waiting for the load.
    launch { loadOtherVehicleModels(repository) }
}

// A null rect removes the entry for the name; otherwise it is added or replaced.
internal fun MutableState<Map<String, Rect>>.otherVehicleHomeScreenUpdateSavedRect(name: String, rect: Rect?) {
    otherVehicleHomeScreenSetSavedRects(
        this,
        if (rect == null) {
            otherVehicleHomeScreenSavedRects(this) - name
        } else {
            otherVehicleHomeScreenSavedRects(this) + (name to rect)
        },
    )
}

// Measures the content at the full screen height and places it at the paging position,
// shifted by the anchor's offset from the top of the screen.
internal fun OtherVehicleHomePaging.otherVehicleHomeScreenMeasureFrame(
    screenRect: MutableState<Rect>,
    anchorRect: MutableState<Rect>,
    measureScope: MeasureScope,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    val fullRect = otherVehicleHomeScreenRect(screenRect)
    // At least 1px, so the fixed constraint stays valid before the screen rect has been measured
    // and is still Rect.Zero.
    val fullHeight = (fullRect.bottom - fullRect.top).roundToInt().coerceAtLeast(1)
    val placeable = measurable.measure(Constraints.fixed(constraints.maxWidth, fullHeight))
    return measureScope.layout(constraints.maxWidth, constraints.maxHeight) {
        val anchor = otherVehicleHomeScreenAnchorRect(anchorRect)
        val screen = otherVehicleHomeScreenRect(screenRect)
        // Both rects are read during placement, so later bounds changes move the content without
        // remeasuring. With position 100, anchor top 80 and screen top 24, y = 100 − 56 = 44.
        placeable.place(0, (position - (anchor.top - screen.top)).roundToInt())
    }
}

/**
 * Wraps the map and two saved-place cards in a glass card. The store comes from the acceptance
 * value when present; otherwise the account store is rebuilt per server URL.
 */
@Composable
private fun OtherVehicleMapCard(
    state: AppUiState,
    onNavigate: (AppRoute) -> Unit,
    onSavedPlace: (AddressSavedPlaceKind) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val acceptance = otherVehicleRootAcceptance()
    val savedPlaces = acceptance?.savedPlaces ?: run {
        val coreBaseUrl = ApiServerSelection.coreBaseUrl(context)
        remember(context, coreBaseUrl) { AddressSavedPlaceStore.accountStore(context) }
    }
    val homeSavedPlaceFlow = remember(savedPlaces) { savedPlaces.observe(AddressSavedPlaceKind.HOME) }
    // The initial value is a synchronous read, so the first frame already shows the stored place
    // before the flow emits.
    val homeSavedPlace = homeSavedPlaceFlow.collectAsState(initial = savedPlaces.read(AddressSavedPlaceKind.HOME))
    val workSavedPlaceFlow = remember(savedPlaces) { savedPlaces.observe(AddressSavedPlaceKind.WORK) }
    val workSavedPlace = workSavedPlaceFlow.collectAsState(initial = savedPlaces.read(AddressSavedPlaceKind.WORK))
    MaodouGlassCard(
        modifier = modifier.otherVehicleAcceptanceBounds(acceptance, "mapCard"),
        shape = RoundedCornerShape(22.dp),
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
        ) {
            OtherVehicleMapCardContent(
                uiState = state,
                onNavigate = onNavigate,
                acceptance = acceptance,
                onAddressAction = onSavedPlace,
                homeCardState = homeSavedPlace,
                secondCardState = workSavedPlace,
            )
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.OtherVehicleMapCardContent(
    uiState: AppUiState,
    onNavigate: (AppRoute) -> Unit,
    acceptance: OtherVehicleRootAcceptance?,
    onAddressAction: (AddressSavedPlaceKind) -> Unit,
    homeCardState: State<AddressPlace?>,
    secondCardState: State<AddressPlace?>,
) {
    // An acceptance flag can force the vehicle coordinate to null.
    val vehicleCoordinate = if (acceptance?.mapNoFix == true) {
        null
    } else {
        // The system name is compared in lowercase, so "BD09LL" and "bd09" both map to BD09. Any
        // unknown name is treated as WGS84, and an invalid coordinate becomes null.
        uiState.themeData.currentLocation?.let { location ->
            val system = when (location.coordinateSystem.lowercase(Locale.ROOT)) {
                "bd09", "bd09ll" -> CoordinateSystem.BD09
                "gcj02" -> CoordinateSystem.GCJ02
                else -> CoordinateSystem.WGS84
            }
            MapCoordinate(
                latitude = location.latitude,
                longitude = location.longitude,
                system = system,
            ).takeIf { it.isValid }
        }
    }
    // Keeps the last map center so the map does not jump back when the vehicle fix is lost.
    val mapSelectedCoordinate = remember { mutableStateOf<MapCoordinate?>(null) }
    val mapCenter = otherVehicleHomeMapCenter(mapSelectedCoordinate.value, vehicleCoordinate)
    // Writing in SideEffect, after composition, avoids changing state during composition. Each
    // composed center becomes the input for the next one.
    SideEffect { mapSelectedCoordinate.value = mapCenter }
    // Without a center the map shows a fixed default coordinate at zoom 4; with one it zooms to
    // 14.
    BaiduMapSurface(
        apiKey = uiState.appConfig.string("baidu_map_android_ak"),
        coordinate = mapCenter ?: MapCoordinate(35.0, 104.0, CoordinateSystem.WGS84),
        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp)),
        zoom = if (mapCenter != null) 14f else 4f,
        vehicleCoordinate = vehicleCoordinate,
    )

    // A transparent overlay drawn above the map, so any tap on the map opens address search. The
    // saved-place row is composed after it and receives its own taps first.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable { onNavigate(AppRoute.AddressSearch) },
    )

    // Two cards share the row with a 22.dp gap, each at most 95.dp wide.
    val cardWidth = minOf(95.dp, ((maxWidth - 22.dp) / 2f).coerceAtLeast(0.dp))
    // With a 150.dp maximum width each card is (150 − 22) / 2 = 64.dp; at 300.dp the 139.dp share
    // is capped to 95.dp. SpaceBetween pushes the two cards to the row's edges.
    Row(
        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        MaodouGlassCard(
            modifier = Modifier.width(cardWidth).height(44.dp)
                .clickable { onAddressAction(AddressSavedPlaceKind.HOME) },
            shape = RoundedCornerShape(22.dp),
        ) {
            homeCardContent(homeCardState)
        }
        MaodouGlassCard(
            modifier = Modifier.width(cardWidth).height(44.dp)
                .clickable { dispatchSecondCardClick(onAddressAction) },
            shape = RoundedCornerShape(22.dp),
        ) {
            secondCardContent(secondCardState)
        }
    }
}

/**
 * The source name is used only when it is not blank, and the title falls back when there is no
 * snapshot. The artist line is only composed when a snapshot exists.
 */
@Composable
private fun OtherVehicleMusicCardContent(
    snapshot: MediaSnapshot?,
    bitmap: ImageBitmap?,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 14.dp, top = 6.dp, end = 14.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // 其他车：播放器源永远显示（"正在播放" 或真实源名）
        MaodouText(
            text = snapshot?.source?.takeIf { it.isNotBlank() } ?: stringResource(R.string.dashboard_music_now_playing),
            color = MaodouColors.primaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        color = MaodouColors.primaryText.copy(alpha = 0.08f),
                        shape = RoundedCornerShape(6.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Without artwork a note glyph fills the 48.dp placeholder; with artwork the
                // bitmap is cropped to the same rounded square.
                if (bitmap == null) {
                    MaodouText(
                        text = "♪",
                        color = MaodouColors.primaryText.copy(alpha = 0.65f),
                        fontSize = 28.sp,
                    )
                } else {
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                MaodouText(
                    text = snapshot?.displayTitle ?: "未播放音乐",
                    color = MaodouColors.primaryText,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                snapshot?.let {
                    MaodouText(
                        text = it.displayArtist,
                        color = MaodouColors.secondaryText,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

private fun readSelection(state: State<VehicleBrandSelection>): VehicleBrandSelection = state.value

private fun readCatalogState(state: State<VehicleBrandCatalogState>): VehicleBrandCatalogState = state.value

private fun readObdState(state: State<ObdState>): ObdState = state.value

private fun readSessionEffectCallback(
    state: State<(String, String, String) -> Unit>,
): (String, String, String) -> Unit {
    return state.value
}

private fun readSessionEffectUpdateCallback(
    state: State<(String, Double, Instant, Double, Instant, Boolean) -> Unit>,
): (String, Double, Instant, Double, Instant, Boolean) -> Unit {
    return state.value
}

private fun readBrandSelection(state: State<VehicleBrandSelection?>): VehicleBrandSelection? {
    return state.value
}

private fun writeAddressPlaceAttempt(
    state: MutableState<Pair<AddressPlace, AnalyticsAttempt>>,
    pair: Pair<AddressPlace, AnalyticsAttempt>,
) {
    state.value = pair
}

private fun readBrandCatalogState(state: State<VehicleBrandCatalogState>): VehicleBrandCatalogState {
    return state.value
}

private fun writePrimaryBounds(state: MutableState<Rect>, rect: Rect) {
    state.value = rect
}

private fun writeSecondaryBounds(state: MutableState<Rect>, rect: Rect) {
    state.value = rect
}

private fun writeBoundsByKey(state: MutableState<Map<String, Rect>>, map: Map<String, Rect>) {
    state.value = map
}

private fun readImageLoader(state: State<suspend () -> ImageBitmap>): suspend () -> ImageBitmap {
    return state.value
}

private fun readBooleanCallback(state: State<(Boolean) -> Unit>): (Boolean) -> Unit {
    return state.value
}

private fun readOffsetHandler(state: State<(Offset) -> Boolean>): (Offset) -> Boolean {
    return state.value
}

private fun readFirstMapPlace(state: State<AddressPlace>): AddressPlace {
    return state.value
}

private fun readSecondMapPlace(state: State<AddressPlace>): AddressPlace {
    return state.value
}

private fun writeMapCoordinate(state: MutableState<MapCoordinate>, coordinate: MapCoordinate) {
    state.value = coordinate
}

/**
 * Overload without onNavigate that shows home and work buttons. It always uses the account store
 * keyed on the context and ignores any acceptance store.
 */
@Composable
private fun OtherVehicleMapCard(
    state: AppUiState,
    onSavedPlaceClick: (AddressSavedPlaceKind) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val places = remember(context) { AddressSavedPlaceStore.accountStore(context) }
    val homePlace by remember(places) { places.observe(AddressSavedPlaceKind.HOME) }.collectAsState(places.read(AddressSavedPlaceKind.HOME))
    val workPlace by remember(places) { places.observe(AddressSavedPlaceKind.WORK) }.collectAsState(places.read(AddressSavedPlaceKind.WORK))

    Row(modifier = modifier) {
        MaodouGlassCard(
            modifier = Modifier.clickable { onSavedPlaceClick(AddressSavedPlaceKind.HOME) },
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HomeTabIcon(AppDestination.HOME, true, Modifier.size(20.dp))
                MaodouText(
                    text = if (homePlace == null) "家" else "回家",
                    color = MaodouColors.primaryText,
                    fontSize = 16.sp,
                )
            }
        }
        MaodouGlassCard(
            modifier = Modifier.clickable { onSavedPlaceClick(AddressSavedPlaceKind.WORK) },
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Canvas(modifier = Modifier.size(20.dp)) {
                    // Briefcase: filled body with an outlined handle on top.
                    val color = MaodouColors.primaryText
                    // On the 20.dp canvas the body is 16.8.dp by 11.4.dp starting 1.6.dp in and
                    // 6.dp down. The handle is an outlined 6.dp by 5.dp rect above it.
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(size.width * 0.08f, size.height * 0.3f),
                        size = Size(size.width * 0.84f, size.height * 0.57f),
                        cornerRadius = CornerRadius(size.width * 0.1f, size.width * 0.1f),
                    )
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(size.width * 0.35f, size.height * 0.1f),
                        size = Size(size.width * 0.3f, size.height * 0.25f),
                        cornerRadius = CornerRadius(size.width * 0.06f, size.width * 0.06f),
                        style = Stroke(width = size.width * 0.08f),
                    )
                }
                MaodouText(
                    text = if (workPlace == null) "公司" else "去公司",
                    color = MaodouColors.primaryText,
                    fontSize = 16.sp,
                )
            }
        }
    }
}

/**
 * Fills the media card's slot with one row: artwork when it has loaded, then the title trimmed to
 * one line.
 */
@Composable
private fun OtherVehicleMusicCard(
    state: AppUiState,
    modifier: Modifier,
) {
    val snapshot = state.themeData.media
    val artwork = rememberMusicArtwork(snapshot)
    OtherVehicleHomeMediaCard(
        state.themeData,
        state.settings.speedUnit,
        modifier,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 9.dp, end = 5.dp, top = 1.dp, bottom = 1.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 8.dp spacer stays even without artwork, so the title keeps a small left gap.
            artwork?.let { loadedArtwork ->
                Image(
                    bitmap = loadedArtwork,
                    contentDescription = "歌曲封面",
                    modifier = Modifier
                        .size(26.dp)
                        .clip(RoundedCornerShape(5.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            MaodouText(
                text = snapshot?.title ?: "未播放音乐",
                color = MaodouColors.primaryText,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

private fun writeSavedPlace(state: MutableState<Pair<AddressPlace, AnalyticsAttempt>?>, value: Pair<AddressPlace, AnalyticsAttempt>?) { state.value = value }
private fun setAnchorBounds(state: MutableState<Rect>, value: Rect) { state.value = value }
private fun setRootBounds(state: MutableState<Rect>, value: Rect) { state.value = value }
private fun otherVehicleHomeScreenSavedRects(state: MutableState<Map<String, Rect>>): Map<String, Rect> = state.value
private fun otherVehicleHomeScreenSetSavedRects(state: MutableState<Map<String, Rect>>, value: Map<String, Rect>) { state.value = value }
private fun otherVehicleHomeScreenRect(state: MutableState<Rect>): Rect = state.value
private fun otherVehicleHomeScreenAnchorRect(state: MutableState<Rect>): Rect = state.value

@Composable
private fun homeCardContent(state: State<AddressPlace?>) = SavedPlaceCardText(AddressSavedPlaceKind.HOME, state.value)

@Composable
private fun secondCardContent(state: State<AddressPlace?>) = SavedPlaceCardText(AddressSavedPlaceKind.WORK, state.value)

private fun dispatchSecondCardClick(onAction: (AddressSavedPlaceKind) -> Unit) = onAction(AddressSavedPlaceKind.WORK)

/**
 * Shows the stored place name, or the kind's title when nothing is stored, on one ellipsized line.
 */
@Composable
private fun SavedPlaceCardText(kind: AddressSavedPlaceKind, place: AddressPlace?) {
    Box(Modifier.fillMaxSize().padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
        MaodouText(place?.name ?: kind.title, color = MaodouColors.primaryText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
