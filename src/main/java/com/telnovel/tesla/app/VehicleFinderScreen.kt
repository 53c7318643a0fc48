/*
 * Builds the vehicle finder screen. It checks whether the account may use the feature, follows the
 * host lifecycle, switches phone tracking on and off, and requests a vehicle location load. It
 * combines the phone position, the vehicle position and the sensor heading into a bearing, a
 * distance and a relative direction, with a haptic click when the phone becomes aligned.
 * VehicleFinderContent then stacks the map surface, the top bar, any guard card and the command
 * buttons, and shows a navigation sheet while an offer exists. The map posts bitmap snapshots that
 * are recorded into a shared graphics layer, and the frosted cards sample that layer as their
 * backdrop, positioned by measured screen offsets.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import com.telnovel.tesla.auth.TeslaCapabilityDecision
import com.telnovel.tesla.auth.TeslaCapabilityGuard
import com.telnovel.tesla.auth.TeslaCapabilityRequirement
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.ui.components.FrostedGlassSurface
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.parity.IosActionSheet
import com.telnovel.tesla.ui.parity.IosSheetActionButton
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.util.Locale
import kotlin.Unit
import kotlin.math.roundToInt

/**
 * Theme colors shared by the secondary and placeholder texts throughout the finder, so both can be
 * restyled in one place.
 */
private val FinderSecondary = MaodouColors.mapOverlaySecondaryText
private val FinderFaint = MaodouColors.sectionHeaderText

/**
 * Turns app and finder state into the props for VehicleFinderContent. The result depends on four
 * inputs: the capability decision, the resumed lifecycle flag, the presented phone location and
 * the sensor heading. Phone tracking and location loading are started here as effects, not in the
 * content composable, so they follow this screen's lifecycle.
 */
@Composable
internal fun VehicleFinderFeatureScreen(
    appState: AppUiState,
    finderState: VehicleFinderUiState,
    authorizationRequestId: String,
    onBack: () -> Unit,
    onAction: (VehicleFinderAction) -> Unit,
    onLocationPermissionResult: (Boolean) -> Unit
) {
    val context = appState.toCapabilityContext()
    // The feature needs both data scopes, a selected vehicle and membership; any missing piece
    // turns the decision into one of the non-granted cases that VehicleFinderContent shows as a
    // guard card.
    val requirement = TeslaCapabilityRequirement(
        source = "vehicle_finder",
        requiredScopes = setOf("vehicle_device_data", "vehicle_location"),
        requiresVehicle = true,
        requiresMembership = true
    )
    // A new guard is created and evaluated on every recomposition, so the decision always reflects
    // the current appState and authorizationRequestId without being cached.
    val decision = TeslaCapabilityGuard().evaluate(context, requirement, authorizationRequestId)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Wrapping onAction lets long-lived effects and callbacks (dispose blocks, the launched load,
    // the permission callback) call the newest handler without restarting when the caller passes a
    // new lambda.
    val latestPhoneLocationAction = rememberUpdatedState(onAction)
    // The initial value is read synchronously so the first composition already knows whether the
    // owner is resumed. Keying on lifecycleOwner rebuilds the state if the owner changes.
    val feedbackResumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // The observer re-reads currentState on every event instead of mapping event types. Because
    // addObserver replays events up to the current state, the flag is corrected right after
    // registration too.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            feedbackResumed.value = lifecycleOwner
                .lifecycle
                .currentState
                .isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Reading the state value during composition subscribes this composable, so each resume or
    // pause recomposes it and restarts the effects keyed on searchResumed.
    val searchResumed = feedbackResumed.value

    // Location work is allowed only when access is granted and no account disconnect or vehicle
    // switch is in progress. Otherwise the screen shows an emptied state (see liveFinderState).
    val viewActive = decision is TeslaCapabilityDecision.Granted &&
        !appState.accountDisconnecting &&
        appState.accountSwitchingVin == null
    // The returned value is a callable that starts the phone location request flow. It is invoked
    // when the content emits RequestPhoneLocation, and it sends the real action through the latest
    // handler only via onLocationRequested.
    val permissionRequest = rememberFeaturePhoneLocationRequest(
        active = searchResumed,
        availability = finderState.phoneLocationAvailability,
        onPermissionResult = onLocationPermissionResult,
        onLocationRequested = {
            latestPhoneLocationAction.value(VehicleFinderAction.RequestPhoneLocation)
        }
    )
    // Enables map-page phone tracking while resumed. onDispose always sends the disable action,
    // both when searchResumed flips true to false and when the screen leaves composition. With a
    // false key it sends only that disable on dispose.
    DisposableEffect(searchResumed) {
        if (searchResumed) {
            latestPhoneLocationAction.value(VehicleFinderAction.SetPhoneTracking(true, FinderPhoneTrackingOwner.MAP_PAGE))
        }
        onDispose {
            latestPhoneLocationAction.value(VehicleFinderAction.SetPhoneTracking(false, FinderPhoneTrackingOwner.MAP_PAGE))
        }
    }
    // Restarts on resume changes, on grant changes, on a new selected vehicle and on a new
    // authorization generation. Each restart dispatches at most one LoadLocation, and only when
    // the screen is both resumed and active at launch.
    LaunchedEffect(
        searchResumed,
        viewActive,
        appState.account.selectedVin,
        appState.account.authorizationGeneration
    ) {
        if (feedbackResumed.value && viewActive) {
            latestPhoneLocationAction.value(VehicleFinderAction.LoadLocation)
        }
    }
    // Produces the phone location to display and an optional notice, given the raw and
    // quality-checked readings and the accuracy limit taken from app config. Both outputs feed the
    // direction math and the content below.
    val locationPresentation = rememberFinderPhoneLocationPresentation(
        active = searchResumed,
        availability = finderState.phoneLocationAvailability,
        phoneRawFix = finderState.phoneLocation,
        phoneFix = finderState.phoneLocationQuality,
        requiredAccuracyMeters = finderLocationAccuracyLimit(appState.appConfig)
    )
    val phoneFix = locationPresentation.displayFix
    // When not active, everything except phone availability is dropped, so a previous vehicle's
    // coordinate, error or navigation offer never shows behind a guard card or during an account
    // switch.
    val liveFinderState = if (viewActive) {
        finderState
    } else {
        VehicleFinderUiState(phoneLocationAvailability = finderState.phoneLocationAvailability)
    }
    // Returns a bearing and distance pair from the displayed phone location to the vehicle,
    // preferring mapReferenceCoordinate over coordinate. A null pair clears both values in the
    // copy below.
    val direction = finderPhoneDirection(
        fix = phoneFix,
        vehicle = liveFinderState.mapReferenceCoordinate ?: liveFinderState.coordinate
    )
    // The copied state carries the computed bearing and distance and replaces phoneLocation with
    // the presented location, so the content draws exactly what the direction math used.
    val guidedFinderState = liveFinderState.copy(
        bearingDegrees = direction?.first,
        distanceMeters = direction?.second,
        phoneLocation = phoneFix
    )
    val sensorHeading = rememberFinderTrueHeading(searchResumed, phoneFix)
    // The relative heading exists only when resumed, with a phone location, a valid vehicle
    // coordinate, a sensor heading and a finite bearing. Any missing piece yields null, which also
    // resets alignment in the effect below. The sensor value is passed as the magnetic heading
    // with zero declination.
    val displayHeading = if (!searchResumed || phoneFix == null) {
        null
    } else {
        val vehicle = liveFinderState.coordinate?.takeIf { it.isValid }
        if (vehicle == null || sensorHeading == null) {
            null
        } else {
            guidedFinderState
                .bearingDegrees
                ?.takeIf { it.isFinite() }
                ?.let { bearing ->
                    finderRelativeDirection(
                        bearingDegrees = bearing,
                        magneticHeadingDegrees = sensorHeading,
                        declinationDegrees = 0.0
                    )
                }
        }
    }

    // The aligned flag is reset to false whenever the resumed state or the vehicle coordinate
    // changes, so a new search starts unaligned.
    var headOnAligned by remember(searchResumed, liveFinderState.coordinate) {
        mutableStateOf(false)
    }
    val hapticFeedback = LocalHapticFeedback.current
    // Runs on every heading change. finderDirectionAligned receives the previous aligned flag
    // along with the heading. The haptic click fires only on a false-to-true transition, so
    // holding the phone aligned does not repeat it, and a null heading clears the flag without a
    // click.
    LaunchedEffect(displayHeading) {
        if (displayHeading == null) {
            headOnAligned = false
            return@LaunchedEffect
        }
        val nowAligned = finderDirectionAligned(headOnAligned, displayHeading)
        if (nowAligned && !headOnAligned) {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
        }
        headOnAligned = nowAligned
    }
    // The VIN match ignores case. If no vehicle matches, or its display name is blank, the title
    // falls back to the default label.
    val selectedVehicle =
        appState.accountVehicles.firstOrNull { it.vin.equals(appState.account.selectedVin, true) }
    val vehicleTitle = selectedVehicle?.displayName?.takeIf(String::isNotBlank) ?: "车辆位置"
    // A blank key keeps the map from being drawn; FinderDirectionSurface then shows the
    // map-unavailable text.
    val mapKey = appState.appConfig.string("baidu_map_android_ak")

    // Only RequestPhoneLocation is intercepted and sent to the permission flow. Every other action
    // goes to the caller's onAction unchanged, the same routing that routeFinderAction performs.
    VehicleFinderContent(
        state = guidedFinderState,
        vehicleName = vehicleTitle,
        mapKey = mapKey,
        locationCapability = decision,
        executionState = appState.vehicleControlExecutionState,
        onBack = onBack,
        onAction = { action ->
            when (action) {
                VehicleFinderAction.RequestPhoneLocation -> permissionRequest()
                else -> onAction(action)
            }
        },
        phoneHeading = sensorHeading,
        phoneLocationNotice = locationPresentation.locationNotice
    )
}

/**
 * Stacks its children in draw order: the backdrop recorder, the map surface, the top bar, an
 * optional guard card, then the command card on top. The navigation sheet is composed after the
 * Box, so it overlays the whole screen.
 */
@Composable
internal fun VehicleFinderContent(
    state: VehicleFinderUiState,
    vehicleName: String = "车辆位置",
    mapKey: String = "",
    locationCapability: TeslaCapabilityDecision,
    executionState: VehicleControlExecutionState,
    onBack: () -> Unit,
    onAction: (VehicleFinderAction) -> Unit,
    phoneHeading: Double? = null,
    phoneLocationNotice: String? = null,
) {
    val navigationOffer = state.navigationOffer
    // Root-space y of this content. It is subtracted from the controls' root y to get a
    // content-local position.
    val contentTop = remember { mutableStateOf(0f) }
    // Screen position of this content. The frosted cards use it to align their sampling with the
    // backdrop layer.
    val contentOffsetOnScreen = remember { mutableStateOf(Offset.Zero) }
    // Stays null until the command card has been measured. While it is null, the direction panel
    // and the permission pill are not drawn.
    val controlsTop = remember { mutableStateOf<Float?>(null) }
    // Latest map bitmap posted by the map surface. It is recorded into backdrop and read by the
    // glass cards.
    val snapshot = remember { mutableStateOf<ImageBitmap?>(null) }
    val backdrop = rememberGraphicsLayer()
    // Only a valid coordinate counts as available, so an invalid one is treated like a missing one
    // throughout the surface.
    val vehicleCoordinate = state.coordinate?.takeIf(MapCoordinate::isValid)

    Box(
        Modifier
            .fillMaxSize()
            .background(MaodouColors.primaryBackground)
            .onGloballyPositioned { onContentPositioned(contentTop, contentOffsetOnScreen, it) }
    ) {
        // Re-records the layer from the stored map snapshot, so frosted cards sample the map.
        Canvas(Modifier.fillMaxSize()) { recordSnapshot(snapshot, backdrop) }
        // controlsTopPx converts the controls' root y into content space. For example, with
        // controls at root y 1800 and content top 100, it becomes 1700. The dialog backdrop flag
        // is on only while a navigation offer exists.
        FinderDirectionSurface(
            state = state,
            vehicleName = vehicleName,
            phoneHeading = phoneHeading,
            phoneLocationNotice = phoneLocationNotice,
            coordinateAvailable = vehicleCoordinate != null,
            mapKey = mapKey,
            dialogBackdropEnabled = navigationOffer != null,
            onBackdropSnapshot = { storeSnapshot(snapshot, it) },
            backdrop = backdrop,
            backdropPosition = readContentOffsetOnScreen(contentOffsetOnScreen),
            controlsTopPx = readControlsTop(controlsTop)?.minus(readContentTop(contentTop)),
            modifier = Modifier.fillMaxSize(),
            onRequestPhoneLocation = { requestPhoneLocation(onAction) },
            onRetry = { wakeOnMapRetry(onAction) },
        )
        // Composed after the map surface so the back button stays above it.
        FinderTopBar(onBack)
        // Both the authorization and the configuration cases dispatch RefreshAccountOnMap, and
        // membership dispatches OpenMembership. Granted adds nothing, so the map and controls show
        // through.
        when (locationCapability) {
            is TeslaCapabilityDecision.OpenAuthorization -> FinderGuardCard(
                "需要车辆位置授权",
                "需要 Tesla 车辆数据、车辆位置和车控权限。",
                "授权并刷新车辆",
                Modifier.align(Alignment.Center).padding(horizontal = 28.dp),
            ) { refreshAccountOnMap(onAction) }

            is TeslaCapabilityDecision.OpenMembership -> FinderGuardCard(
                "会员权益不可用",
                "完成会员开通或续费后可继续使用寻车。",
                "查看会员",
                Modifier.align(Alignment.Center).padding(horizontal = 28.dp),
            ) { openMembership(onAction) }

            is TeslaCapabilityDecision.WaitForConfiguration -> FinderGuardCard(
                "账号正在配置",
                "Tesla 账号配置完成后可刷新车辆位置。",
                "重新检查",
                Modifier.align(Alignment.Center).padding(horizontal = 28.dp),
            ) { refreshAccountOnMap(onAction) }

            TeslaCapabilityDecision.Granted -> Unit
        }
        // Measuring this card sets controlsTop. The direction panel and the permission pill are
        // positioned relative to its top edge.
        FinderActionCard(
            backdrop = backdrop,
            backdropPosition = readContentOffsetOnScreen(contentOffsetOnScreen),
            executionState = executionState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 32.dp, vertical = 16.dp)
                .onGloballyPositioned { onControlsPositioned(controlsTop, it) },
            onHonk = { honkOnMap(onAction) },
            onFlash = { flashOnMap(onAction) },
            onNavigate = { startNavigation(onAction) },
        )
    }
    // The sheet is shown only while an offer exists. A stale offer changes the title.
    navigationOffer?.let { offer ->
        val dismiss = remember(offer, onAction) { { dismissNavigation(onAction, offer) } }
        // A stale offer switches to the cached-position title and adds the explanatory line above
        // the options.
        IosActionSheet(
            if (offer.stale) "导航至上次车辆位置" else "选择导航地图",
            dismiss,
            content = {
                if (offer.stale) {
                    Text("车辆位置因手机定位失败已缓存。", Modifier.fillMaxWidth().padding(horizontal = 24.dp), color = MaodouColors.secondaryText, fontSize = 13.sp)
                }
                VehicleFinderSheetContent(offer, dismiss, onAction)
            },
        )
    }
}


/**
 * These accessors only forward to MutableState.value. Reads made during composition, as in the
 * surface arguments, subscribe VehicleFinderContent, so a position change recomposes it.
 */
private fun readContentTop(state: MutableState<Float>): Float = state.value

private fun writeContentTop(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readControlsTop(state: MutableState<Float?>): Float? = state.value

private fun readSnapshot(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

private fun readContentOffsetOnScreen(state: MutableState<Offset>): Offset = state.value

private fun writeContentOffsetOnScreen(state: MutableState<Offset>, value: Offset) {
    state.value = value
}

// Tracks the content's top edge in root space and its offset on screen.
private fun onContentPositioned(
    contentTop: MutableState<Float>,
    contentOffsetOnScreen: MutableState<Offset>,
    coordinates: LayoutCoordinates,
) {
    // The root y is compared with the controls' root y, while the on-screen offset is handed to
    // the glass cards as their backdrop position.
    writeContentTop(contentTop, coordinates.positionInRoot().y)
    writeContentOffsetOnScreen(contentOffsetOnScreen, coordinates.positionOnScreen())
}

// Records the stored snapshot into the layer, stretched over the whole canvas.
private fun DrawScope.recordSnapshot(snapshot: MutableState<ImageBitmap?>, layer: GraphicsLayer) {
    // With no snapshot yet, the layer is not re-recorded and keeps whatever it last held. A bitmap
    // is scaled to the canvas size whatever its own size; for example, a 540x1170 bitmap on a
    // 1080x2340 canvas is drawn at 1080x2340, with fractional sizes truncated.
    val bitmap = readSnapshot(snapshot)
    if (bitmap != null) {
        layer.record {
            drawImage(
                image = bitmap,
                dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            )
        }
    }
}

/**
 * Wraps the platform bitmap from the map so it can be drawn into the Compose layer.
 */
private fun storeSnapshot(snapshot: MutableState<ImageBitmap?>, bitmap: Bitmap) {
    snapshot.value = bitmap.asImageBitmap()
}

/**
 * The helpers below each turn one UI event into exactly one VehicleFinderAction, keeping lambdas
 * in the layout short. Both the retry and the wake helper send WakeOnMap.
 */
private fun requestPhoneLocation(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.RequestPhoneLocation)
}

private fun wakeOnMapRetry(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.WakeOnMap)
}

private fun wakeOnMap(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.WakeOnMap)
}

private fun openMembership(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.OpenMembership)
}

private fun refreshAccountOnMap(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.RefreshAccountOnMap)
}

// Tracks the top edge of the map controls in root space.
private fun onControlsPositioned(controlsTop: MutableState<Float?>, coordinates: LayoutCoordinates) {
    controlsTop.value = coordinates.positionInRoot().y
}

private fun honkOnMap(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.HonkOnMap)
}

private fun flashOnMap(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.FlashOnMap)
}

private fun startNavigation(onAction: (VehicleFinderAction) -> Unit) {
    onAction(VehicleFinderAction.StartNavigation)
}

/**
 * The action carries the offer id, so dismissal applies to that specific offer.
 */
private fun dismissNavigation(
    onAction: (VehicleFinderAction) -> Unit,
    offer: VehicleFinderNavigationOffer,
) {
    onAction(VehicleFinderAction.DismissNavigation(offer.id))
}

/**
 * Adds one button per option, in list order, then a cancel button that uses the same dismiss as
 * the sheet itself. Each option click sends both the option id and the offer id.
 */
@Composable
private fun ColumnScope.VehicleFinderSheetContent(
    offer: VehicleFinderNavigationOffer,
    onCancel: () -> Unit,
    onAction: (VehicleFinderAction) -> Unit,
) {
    // Every option stays clickable, available or not.
    offer.options.forEach { option ->
        IosSheetActionButton(
            title = option.displayName,
            onClick = {
                onAction(VehicleFinderAction.OpenExternalNavigation(option.id, offer.id))
            },
        )
    }
    IosSheetActionButton(title = "取消", onClick = onCancel)
}

/**
 * A 56dp row under the status bar that holds only the back button, aligned to the start.
 */
@Composable
fun FinderTopBar(onBack: () -> Unit) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(56.dp)
                .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MaodouBackButton(onClick = onBack)
    }
}



/**
 * Draws the map or the status text, the loading indicator, the direction panel and the
 * notice and error overlays of the finder screen.
 */
@Composable
private fun FinderDirectionSurface(
    state: VehicleFinderUiState,
    vehicleName: String,
    phoneHeading: Double?,
    phoneLocationNotice: String?,
    coordinateAvailable: Boolean,
    mapKey: String,
    dialogBackdropEnabled: Boolean,
    onBackdropSnapshot: (Bitmap) -> Unit,
    backdrop: GraphicsLayer,
    backdropPosition: Offset,
    controlsTopPx: Float?,
    modifier: Modifier,
    onRequestPhoneLocation: () -> Unit,
    onRetry: () -> Unit,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        val vehicleCoordinate = state.coordinate?.takeIf(MapCoordinate::isValid)
        val phoneCoordinate = state.phoneLocation?.coordinate?.takeIf(MapCoordinate::isValid)
        // Keyed on the vehicle coordinate and on whether a phone coordinate exists, not on its
        // value. So phone movement does not reset the starting viewport, but losing or gaining the
        // phone position does. The vehicle is preferred when both exist.
        val initialMapViewport = remember(vehicleCoordinate, phoneCoordinate != null) {
            vehicleCoordinate ?: phoneCoordinate
        }
        // The map needs both a viewport and a non-blank key. In the branch below,
        // initialMapViewport is non-null because showMap already checked it.
        val showMap = initialMapViewport != null && mapKey.isNotBlank()
        if (showMap) {
            BaiduMapSurface(
                mapKey,
                initialMapViewport!!,
                Modifier.fillMaxSize(),
                19f,
                phoneCoordinate,
                phoneHeading,
                vehicleCoordinate = vehicleCoordinate,
                vehicleLabel = if (vehicleCoordinate != null) vehicleName else null,
                controlsTopPx = controlsTopPx,
                mapFramingRevision = state.mapFramingRevision,
                onBackdropSnapshot = onBackdropSnapshot,
                dialogBackdropEnabled = dialogBackdropEnabled,
            )
        } else {
            // Without a map, the text says whether the key is missing or the position is still
            // pending.
            MaodouText(
                if (mapKey.isBlank()) "地图暂不可用，请稍后重试" else "等待车辆位置",
                color = FinderFaint,
                fontSize = 12.sp,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 16.dp),
            )
        }

        // Three cases: loading with no coordinate shows a spinner, no coordinate shows a
        // placeholder, and otherwise the direction panel and notices are drawn.
        if (state.loadState == VehicleFinderLoadState.LOADING && !coordinateAvailable) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = MaodouColors.primaryText,
                    strokeWidth = 2.dp,
                )
                MaodouText("正在获取车辆位置…", color = FinderSecondary, fontSize = 14.sp)
            }
        } else if (!coordinateAvailable) {
            // FAILED shows the filtered error, UNAVAILABLE a no-position text, and any other state
            // a refresh prompt.
            val placeholder = when (state.loadState) {
                VehicleFinderLoadState.FAILED -> finderDisplayError(state.errorMessage)
                VehicleFinderLoadState.UNAVAILABLE -> "车辆暂未返回可用位置"
                else -> "刷新后查看车辆位置"
            }
            // Only FAILED and UNAVAILABLE make the placeholder clickable, in link color and with
            // an extra line, and the tap sends WakeOnMap through onRetry.
            val unavailable = state.loadState == VehicleFinderLoadState.FAILED || state.loadState == VehicleFinderLoadState.UNAVAILABLE
            MaodouText(
                text = if (unavailable) "$placeholder\n唤醒车辆并刷新" else placeholder,
                color = if (unavailable) MaodouColors.linkText else FinderSecondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp,
                modifier = Modifier
                    .clickable(enabled = unavailable, onClick = onRetry)
                    .padding(28.dp),
            )
        } else {
            val panelText = finderDirectionPanelText(state.distanceMeters, state.phoneLocationAvailability)
            val phoneResolving = finderPhoneLocationNeedsResolution(state.phoneLocationAvailability)
            // The panel is skipped in three cases: when the distance is known and there is no
            // notice, when phone location needs permission or service (the pill covers that), and
            // when the controls are not yet measured. For example, a distance of 120 m with no
            // notice draws nothing here.
            if ((state.distanceMeters != null && phoneLocationNotice == null) || phoneResolving || controlsTopPx == null) {
                // 无需提示、仍需手机定位或控件位置尚未测量时不绘制方向面板。
            } else {
                // Lifts the panel higher when both the panel text and the notice are shown. At
                // density 3 with controlsTopPx 1700, 60dp is 180px, which puts the panel at y
                // 1520.
                val directionLift = Dp(if (state.distanceMeters == null && phoneLocationNotice != null) 60f else 40f)
                Column(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset {
                            IntOffset(0, (controlsTopPx - directionLift.toPx()).roundToInt())
                        }
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The distance itself is not repeated here. Panel text appears only while the
                    // distance is unknown, and the notice stacks below it.
                    if (state.distanceMeters == null) {
                        MaodouText(
                            panelText,
                            color = FinderSecondary,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    phoneLocationNotice?.let { notice ->
                        MaodouText(
                            notice,
                            color = FinderSecondary,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            // The stale notice (64dp) and the error line (84dp) use different top paddings, so
            // both can show at once without overlapping.
            finderLocationNotice(state)?.let { reason ->
                MaodouText(
                    reason,
                    color = MaodouColors.orangeAccent,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(top = 64.dp),
                )
            }
            state.errorMessage?.let { failure ->
                MaodouText(
                    finderDisplayError(failure),
                    color = MaodouColors.danger,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(start = 24.dp, top = 84.dp, end = 24.dp),
                )
            }
        }

        // The pill is exactly 62dp tall and offset up by 62dp, so its bottom edge sits on the
        // controls' top edge. Tapping it sends RequestPhoneLocation, which the feature screen
        // turns into the permission flow.
        if (controlsTopPx != null && finderPhoneLocationNeedsResolution(state.phoneLocationAvailability)) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset {
                        IntOffset(0, (controlsTopPx - 62.dp.toPx()).roundToInt())
                    }
                    .width(220.dp)
                    .height(62.dp)
                    .maodouGlassCard(
                        RoundedCornerShape(22.dp),
                        backdrop,
                        backdropPosition,
                        surface = FrostedGlassSurface.Overlay,
                    )
                    .clickable(onClick = onRequestPhoneLocation),
                contentAlignment = Alignment.Center,
            ) {
                // With a null distance and an availability that needs resolution, this always
                // yields the enable-location prompt.
                MaodouText(
                    text = finderDirectionPanelText(null, state.phoneLocationAvailability),
                    color = MaodouColors.mapOverlayPrimaryText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }
        }
        // While a coordinate is already shown, a refresh uses only this small top spinner instead
        // of the centered one.
        if (state.loadState == VehicleFinderLoadState.LOADING && coordinateAvailable) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 16.dp)
                    .size(20.dp),
                color = MaodouColors.primaryText,
                strokeWidth = 2.dp,
            )
        }
    }
}

// Shifts the direction surface vertically only; the horizontal offset stays zero.
private fun Density.finderDirectionOffset(
    position: Float,
    diameter: Dp
): IntOffset = IntOffset(
    x = 0,
    y = (position - diameter.toPx()).roundToInt()
)

/**
 * Uses 74dp as the diameter. At density 2 that is 148px, so a position of 500 gives an offset of
 * (0, 352).
 */
private fun Density.finderDirectionOffset(position: Float): IntOffset = finderDirectionOffset(
    position = position,
    diameter = 74.dp
)

/**
 * True only for PERMISSION_REQUIRED and SERVICE_DISABLED. A null or any other availability returns
 * false.
 */
private fun finderPhoneLocationNeedsResolution(availability: LocationAvailability?): Boolean {
    return availability == LocationAvailability.PERMISSION_REQUIRED ||
        availability == LocationAvailability.SERVICE_DISABLED
}

/**
 * Only STALE produces a notice. A present error takes precedence over the fallback reason; for
 * example, STALE with an error and the reason "vehicle_asleep" still returns the update-failed
 * text. Unknown reasons give the generic cached-position text.
 */
internal fun finderLocationNotice(state: VehicleFinderUiState): String? {
    if (state.loadState != VehicleFinderLoadState.STALE) return null
    return when {
        state.errorMessage != null -> "位置更新失败 · 显示上次位置"
        state.locationFallbackReason == "vehicle_asleep" -> "车辆休眠中 · 显示上次位置"
        state.locationFallbackReason == "vehicle_unavailable" -> "车辆暂不可用 · 显示上次位置"
        else -> "显示上次车辆位置"
    }
}

/**
 * While any command is executing, all three buttons are disabled. Only the button whose action
 * string matches the running one shows the in-progress label.
 */
@Composable
private fun FinderActionCard(
    backdrop: GraphicsLayer,
    backdropPosition: Offset,
    executionState: VehicleControlExecutionState,
    modifier: Modifier,
    onHonk: () -> Unit,
    onFlash: () -> Unit,
    onNavigate: () -> Unit
) {
    val controlsEnabled = executionState !is VehicleControlExecutionState.Executing
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The icon sizes, 34 and 30, are given in dp by FinderCommandButton.
            FinderCommandButton(
                backdrop,
                backdropPosition,
                if (executionState is VehicleControlExecutionState.Executing && executionState.action == "honk_horn") {
                    "执行中…"
                } else {
                    "鸣笛"
                },
                R.drawable.vehicle_control_honk_vector,
                34,
                controlsEnabled,
                Modifier.weight(1f),
                onHonk
            )
            FinderCommandButton(
                backdrop,
                backdropPosition,
                if (executionState is VehicleControlExecutionState.Executing && executionState.action == "flash_lights") {
                    "执行中…"
                } else {
                    "闪灯"
                },
                R.drawable.vehicle_control_flash_lights_vector,
                30,
                controlsEnabled,
                Modifier.weight(1f),
                onFlash
            )
        }
        FinderNavigateButton(
            backdrop,
            backdropPosition,
            controlsEnabled,
            onNavigate
        )
        // Placed last in the column, so status text appears below the navigate button.
        FinderExecutionStatus(executionState)
    }
}

// Frosted glass button that shows an icon beside a label.
@Composable
private fun FinderCommandButton(
    backdrop: GraphicsLayer,
    backdropPosition: Offset,
    title: String,
    imageRes: Int,
    imageSize: Int,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .maodouGlassCard(
                shape = RoundedCornerShape(24.dp),
                backdrop = backdrop,
                backdropPosition = backdropPosition,
                surface = FrostedGlassSurface.Overlay,
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled buttons tint the icon and label with the same color at 55% alpha.
        val contentColor = MaodouColors.mapOverlayPrimaryText.copy(alpha = if (enabled) 1f else 0.55f)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(id = imageRes),
                contentDescription = null,
                modifier = Modifier.size(imageSize.dp),
                colorFilter = ColorFilter.tint(contentColor),
            )
            MaodouText(
                text = title,
                color = contentColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

// This part of the screen file holds two private composables for the vehicle finder:
// a frosted navigation button and a one-line execution status text.

@Composable
private fun FinderNavigateButton(
    backdrop: GraphicsLayer,
    backdropPosition: Offset,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(24.dp)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .maodouGlassCard(
                shape = shape,
                surface = FrostedGlassSurface.Overlay,
                backdrop = backdrop,
                backdropPosition = backdropPosition
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Dim the icon and label while the button is disabled.
        val contentColor = MaodouColors.mapOverlayPrimaryText.copy(alpha = if (enabled) 1f else 0.55f)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Image(
                painter = painterResource(R.drawable.vehicle_finder_navigation_vector),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                colorFilter = ColorFilter.tint(contentColor)
            )
            MaodouText(
                text = "导航",
                color = contentColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Maps each execution state to an optional message. A null result returns early, so nothing is
 * composed while idle or after a recipe. Succeeded shows its own message.
 */
@Composable
private fun FinderExecutionStatus(state: VehicleControlExecutionState) {
    // Nothing is shown while idle or after a recipe has finished.
    val message = when (state) {
        VehicleControlExecutionState.Idle,
        is VehicleControlExecutionState.RecipeFinished -> null

        is VehicleControlExecutionState.Executing -> "该操作正在执行，请稍候"
        is VehicleControlExecutionState.Succeeded -> state.message
        is VehicleControlExecutionState.Failed -> {
            // Only the outcome_unknown reason is explained through vehicleControlReason. Every
            // other failure shows one generic retry text.
            if (state.reasonCode == "outcome_unknown") {
                vehicleControlReason(state.reasonCode)
            } else {
                "车辆控制执行失败，请稍后重试"
            }
        }
    } ?: return

    MaodouText(
        text = message,
        modifier = Modifier.fillMaxWidth(),
        color = if (state is VehicleControlExecutionState.Failed && state.reasonCode != "outcome_unknown") {
            MaodouColors.danger
        } else {
            FinderSecondary
        },
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}


@Composable
private fun FinderGuardCard(
    title: String,
    detail: String,
    action: String,
    modifier: Modifier,
    onAction: () -> Unit,
) {
    // The 96% opaque background sits under the glass card, so the map barely shows through the
    // guard card. The action text's 8dp padding widens its tap area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaodouColors.primaryBackground.copy(alpha = 0.96f), RoundedCornerShape(18.dp))
            .maodouGlassCard(shape = RoundedCornerShape(18.dp))
            .padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MaodouText(
            text = title,
            color = MaodouColors.primaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        MaodouText(
            text = detail,
            color = FinderSecondary,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            textAlign = TextAlign.Center,
        )
        MaodouText(
            text = action,
            modifier = Modifier
                .clickable(onClick = onAction)
                .padding(8.dp),
            color = MaodouColors.linkText,
            fontSize = 14.sp,
        )
    }
}

/**
 * Returns null for null, NaN, infinite and negative values. Below 1000 it rounds to whole meters
 * (for example, 999.6 becomes "1000 m"). From 1000 up it shows one-decimal kilometers with
 * Locale.US, so 1234 becomes "1.2 km" with a dot separator.
 */
fun finderDistanceText(distanceMeters: Double?): String? =
    distanceMeters
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?.let { meters ->
            if (meters < 1000.0) "车辆距你 ${meters.roundToInt()} m"
            else "车辆距你 ${"%.1f".format(Locale.US, meters / 1000.0)} km"
        }

/**
 * The distance text wins. Without one, the availability check matches
 * finderPhoneLocationNeedsResolution: an enable-location prompt for those two states, or the
 * updating text otherwise, including for null.
 */
fun finderDirectionPanelText(
    distanceMeters: Double?,
    phoneLocationAvailability: LocationAvailability?,
): String = finderDistanceText(distanceMeters)
    ?: if (
        phoneLocationAvailability == LocationAvailability.PERMISSION_REQUIRED ||
        phoneLocationAvailability == LocationAvailability.SERVICE_DISABLED
    ) {
        "开启手机定位后可显示寻车方向"
    } else {
        "正在更新手机位置…"
    }

// Technical error texts (HTTP, status codes, client internals) are replaced by the fallback.
fun finderDisplayError(
    message: String?,
    fallback: String = "暂时无法获取车辆位置",
): String {
    // Null, empty and whitespace-only messages all return the fallback.
    val trimmed = message?.trim().orEmpty()
    if (trimmed.isEmpty()) return fallback
    // lowercase() is locale-invariant, so matching ignores case. For example, "HTTP 500" returns
    // the fallback, while " Vehicle offline " returns "Vehicle offline".
    val normalized = trimmed.lowercase()
    return if (
        listOf("http", "status code", "tfkapiclient", "nsurl").any { token ->
            normalized.contains(token)
        }
    ) {
        fallback
    } else {
        trimmed
    }
}

/**
 * The preview uses the default blank mapKey, so the map is never drawn and the surface shows its
 * map-unavailable text.
 */
@Preview(showBackground = true)
@Composable
private fun VehicleFinderPreview() {
    MaodouTheme {
        VehicleFinderContent(
            state = VehicleFinderUiState(),
            vehicleName = "Tesla Model 3",
            locationCapability = TeslaCapabilityDecision.Granted,
            executionState = VehicleControlExecutionState.Idle,
            onBack = {},
            onAction = {},
        )
    }
}

private fun readPhoneTrackingState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePhoneTrackingState(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/**
 * Reads the State when clicked, so the newest handler receives RequestPhoneLocation.
 */
internal fun requestPhoneLocationClick(vehicle: State<(VehicleFinderAction) -> Unit>) {
    vehicle.value(VehicleFinderAction.RequestPhoneLocation)
}

/**
 * Does not write an initial value itself. The flag is set when addObserver replays the owner's
 * events up to its current state, and updated on every later event.
 */
@Composable
fun lifecycleTrackingEffect(
    lifecycleOwner: LifecycleOwner,
    phoneTrackingState: MutableState<Boolean>,
) = DisposableEffect(lifecycleOwner) {
    // Mirrors whether the owner is currently at least RESUMED on every lifecycle event.
    val observer = LifecycleEventObserver { _, _ ->
        val isResumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        writePhoneTrackingState(phoneTrackingState, isResumed)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/**
 * Unlike the effect inside VehicleFinderFeatureScreen, the disable is sent only if this effect
 * enabled tracking. When the key goes from true to false, the old effect disables tracking and the
 * new one sends nothing, neither at start nor on dispose.
 */
@Composable
internal fun phoneTrackingEffect(
    wirelessWakeupRefreshActive: Boolean,
    vehicle: State<(VehicleFinderAction) -> Unit>,
) = DisposableEffect(wirelessWakeupRefreshActive) {
    if (wirelessWakeupRefreshActive) {
        vehicle.value(
            VehicleFinderAction.SetPhoneTracking(
                enabled = true,
                owner = FinderPhoneTrackingOwner.MAP_PAGE,
            ),
        )
    }
    onDispose {
        if (wirelessWakeupRefreshActive) {
            vehicle.value(
                VehicleFinderAction.SetPhoneTracking(
                    enabled = false,
                    owner = FinderPhoneTrackingOwner.MAP_PAGE,
                ),
            )
        }
    }
}

private fun readPhoneTrackingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePhoneTrackingFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

// Phone location requests go to their own handler; every other action is forwarded unchanged.
internal fun routeFinderAction(
    action: VehicleFinderAction,
    onRequestPhoneLocation: () -> Unit,
    onFinderAction: (VehicleFinderAction) -> Unit,
) {
    // Uses equality with the RequestPhoneLocation object, matching the branch in
    // VehicleFinderFeatureScreen's onAction wrapper.
    if (action == VehicleFinderAction.RequestPhoneLocation) onRequestPhoneLocation() else onFinderAction(action)
}
