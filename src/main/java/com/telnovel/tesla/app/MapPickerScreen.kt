/*
 * Renders a location-picker page around an optional, caller-supplied map renderer and hands the
 * chosen coordinate back on confirm. MapPickerScreen keeps the selection and the viewport in
 * saveable state and builds a MapPickerRenderState from them. It passes that state to
 * MapPickerContent, which shows either the renderer or a fallback panel, plus status text and a
 * confirm button. Device location comes from LocationManager through
 * rememberMapPickerLocationFeed. rememberMapPickerLocationState wraps that feed with permission
 * checks into a status, a message and an optional resolve action. Listening runs only while the
 * page lifecycle is resumed, as tracked by rememberMapPickerPageActiveState.
 */
package com.telnovel.tesla.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.util.Locale

/**
 * Viewport span in meters before any device location is known; the viewport narrows to the next
 * constant once a fix arrives.
 */
internal const val MapPickerInitialVisibleDistanceMeters = 5_000.0
internal const val MapPickerLocatedVisibleDistanceMeters = 3_000.0
/**
 * Passed to the renderer through MapPickerRenderState as the long-press threshold in milliseconds.
 */
internal const val MapPickerLongPressMinimumDurationMillis = 500L

/**
 * Visible center used until a device fix arrives, and the center shown by the preview.
 */
private val ShanghaiDefaultCoordinate = MapPickerCoordinate(31.23, 121.47)

/**
 * Returns null when isValid rejects the pair, so callers can chain with ?.let. The result carries
 * no country code of its own, so callers must re-attach one if they need it.
 */
fun validatedMapPickerCoordinate(latitude: Double, longitude: Double): MapPickerCoordinate? {
    return MapPickerCoordinate(latitude, longitude).takeIf { it.isValid() }
}

/**
 * Locale.US forces a '.' decimal separator whatever the device locale is, with six decimals each;
 * for example (31.23, 121.47) becomes "31.230000, 121.470000".
 */
fun formatMapPickerCoordinate(coordinate: MapPickerCoordinate): String {
    return String.format(Locale.US, "%.6f, %.6f", coordinate.latitude, coordinate.longitude)
}

/**
 * Uses the same test as onConfirm in MapPickerScreen, so the button's enabled look and its action
 * always agree.
 */
fun canConfirmMapPickerSelection(rendererAvailable: Boolean, coordinate: MapPickerCoordinate?): Boolean {
    return rendererAvailable && coordinate != null && coordinate.isValid()
}

/**
 * Normalizes the tag before matching: it trims, lowercases with Locale.ROOT so the result does not
 * depend on the device locale, and turns underscores into hyphens. For example "zh_TW" becomes
 * "zh-tw" and "zh-Hant-HK" becomes "zh-hant-hk". Branches match by prefix in declaration order,
 * and unmatched tags fall through to English.
 */
fun mapPickerCopy(languageTag: String): MapPickerCopy {
    val tag = languageTag.trim().lowercase(Locale.ROOT).replace('_', '-')
    // Order: title, cancel, instruction, selected location title, confirm.
    val values = when {
        tag.startsWith("de") -> listOf(
            "W\u00e4hlen Sie Standort aus",
            "Abbrechen",
            "Dr\u00fccken Sie lange auf die Karte, um einen Ort auszuw\u00e4hlen",
            "Ausgew\u00e4hlter Standort",
            "Standort best\u00e4tigen",
        )
        tag.startsWith("fr") -> listOf(
            "S\u00e9lectionnez un emplacement",
            "Annuler",
            "Appuyez longuement sur la carte pour choisir un emplacement",
            "Emplacement s\u00e9lectionn\u00e9",
            "Confirmer l'emplacement",
        )
        tag.startsWith("ja") -> listOf(
            "\u5834\u6240\u306e\u9078\u629e",
            "\u30ad\u30e3\u30f3\u30bb\u30eb",
            "\u5730\u56f3\u3092\u9577\u62bc\u3057\u3057\u3066\u5834\u6240\u3092\u9078\u629e\u3057\u307e\u3059",
            "\u9078\u629e\u3057\u305f\u5834\u6240",
            "\u5834\u6240\u3092\u78ba\u8a8d\u3059\u308b",
        )
        tag.startsWith("ko") -> listOf(
            "\uc704\uce58 \uc120\ud0dd",
            "\ucde8\uc18c",
            "\uc704\uce58\ub97c \uc120\ud0dd\ud558\ub824\uba74 \uc9c0\ub3c4\ub97c \uae38\uac8c \ub204\ub974\uc138\uc694.",
            "\uc120\ud0dd\ud55c \uc704\uce58",
            "\uc704\uce58 \ud655\uc778",
        )
        // Both "nb" and "no" prefixes select the same Norwegian strings.
        tag.startsWith("nb") || tag.startsWith("no") -> listOf(
            "Velg Sted",
            "Avbryt",
            "Trykk lenge p\u00e5 kartet for \u00e5 velge en plassering",
            "Valgt plassering",
            "Bekreft plassering",
        )
        tag.startsWith("nl") -> listOf(
            "Selecteer Locatie",
            "Annuleer",
            "Druk lang op de kaart om een locatie te kiezen",
            "Geselecteerde locatie",
            "Bevestig locatie",
        )
        tag.startsWith("th") -> listOf(
            "\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e2a\u0e16\u0e32\u0e19\u0e17\u0e35\u0e48",
            "\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01",
            "\u0e01\u0e14\u0e41\u0e1c\u0e19\u0e17\u0e35\u0e48\u0e04\u0e49\u0e32\u0e07\u0e44\u0e27\u0e49\u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07",
            "\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07\u0e17\u0e35\u0e48\u0e40\u0e25\u0e37\u0e2d\u0e01",
            "\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e15\u0e33\u0e41\u0e2b\u0e19\u0e48\u0e07",
        )
        tag.startsWith("tr") -> listOf(
            "Konum Se\u00e7in",
            "\u0130ptal",
            "Bir konum se\u00e7mek i\u00e7in haritaya uzun bas\u0131n",
            "Se\u00e7ilen Konum",
            "Konumu Onayla",
        )
        // These traditional-script and regional Chinese prefixes must stay above the plain "zh"
        // branch below, which would otherwise capture them as well.
        tag.startsWith("zh-hant") ||
            tag.startsWith("zh-tw") ||
            tag.startsWith("zh-hk") ||
            tag.startsWith("zh-mo") -> listOf(
            "\u9078\u64c7\u4f4d\u7f6e",
            "\u53d6\u6d88",
            "\u9577\u6309\u5730\u5716\u9078\u64c7\u4f4d\u7f6e",
            "\u9078\u5b9a\u4f4d\u7f6e",
            "\u78ba\u8a8d\u4f4d\u7f6e",
        )
        // Any other zh tag, such as "zh-cn" or "zh-hans", lands here.
        tag.startsWith("zh") -> listOf(
            "\u9009\u62e9\u4f4d\u7f6e",
            "\u53d6\u6d88",
            "\u957f\u6309\u5730\u56fe\u9009\u62e9\u4f4d\u7f6e",
            "\u9009\u5b9a\u4f4d\u7f6e",
            "\u786e\u8ba4\u4f4d\u7f6e",
        )
        else -> listOf(
            "Select Location",
            "Cancel",
            "Long press the map to choose a location",
            "Selected Location",
            "Confirm Location",
        )
    }
    // The last two strings, the unavailable title and the renderer explanation, have only two
    // variants. Every zh tag, traditional ones included, gets the Chinese pair, and every other
    // language gets English.
    val chinese = tag.startsWith("zh")
    // Maps the five list entries by position, so each branch's list must keep the order given in
    // the comment above.
    return MapPickerCopy(
        values[0],
        values[1],
        values[2],
        values[3],
        values[4],
        if (chinese) "\u5730\u56fe\u670d\u52a1\u4e0d\u53ef\u7528" else "Map service unavailable",
        if (chinese) {
            "Android \u5c1a\u672a\u63a5\u5165\u53ef\u4ea4\u4e92\u5730\u56fe\u6e32\u67d3\u5668\uff0c\u5f53\u524d\u4e0d\u80fd\u957f\u6309\u9009\u70b9"
        } else {
            "An interactive map renderer is not available on Android, so a location cannot be selected."
        },
    )
}

/**
 * Hosts the picker. The selection is held as separate saveable latitude, longitude and
 * country-code values, and the viewport is saveable too, so both survive recreation. Confirming
 * calls onConfirmWgs84 with the selection and then onBack. With a null renderer nothing can be
 * selected or confirmed.
 */
@Composable
internal fun MapPickerScreen(
    onConfirmWgs84: (MapPickerCoordinate) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    renderer: (@Composable (Modifier, MapPickerRenderState, (MapPickerCoordinate) -> Unit) -> Unit)? = null,
    languageTag: String = Locale.getDefault().toLanguageTag(),
) {
    // Recomputed only when languageTag changes.
    val copy = remember(languageTag) { mapPickerCopy(languageTag) }
    val foreground = rememberMapPickerPageActiveState()
    // Location listening is gated on both a renderer being present and the page being in the
    // foreground.
    val locationState = rememberMapPickerLocationState(
        rendererAvailable = renderer != null,
        foreground = foreground.value,
    )
    // Both halves stay null until the first accepted selection, and a selection exists only when
    // both are set.
    val centerLatitude = rememberSaveable { mutableStateOf<Double?>(null) }
    val centerLongitude = rememberSaveable { mutableStateOf<Double?>(null) }
    val selectedCountryCode = rememberSaveable { mutableStateOf<String?>(null) }
    // Starts at the default center and is replaced by device fixes until the user selects a point.
    val visibleCenterLatitude = rememberSaveable { mutableStateOf(ShanghaiDefaultCoordinate.latitude) }
    val visibleCenterLongitude = rememberSaveable { mutableStateOf(ShanghaiDefaultCoordinate.longitude) }
    val visibleDistanceMeters = rememberSaveable {
        mutableStateOf(MapPickerInitialVisibleDistanceMeters)
    }
    val currentLocation = locationState.coordinate
    // Builds the selection only when both halves are present and pass validation. The saved
    // country code is re-attached afterwards because validatedMapPickerCoordinate does not carry
    // it.
    val selectionCoordinate = centerLatitude.value
        ?.let { latitude ->
            centerLongitude.value?.let { longitude ->
                validatedMapPickerCoordinate(latitude, longitude)
            }
        }
        ?.copy(countryCode = selectedCountryCode.value)

    // Keyed on both values, so every new fix re-runs this block, but the viewport moves only while
    // nothing is selected. For example, with no selection a fix at (31.3, 121.5) recenters there
    // and shrinks the span from 5,000 m to 3,000 m. After a selection, later fixes leave the
    // viewport alone.
    LaunchedEffect(currentLocation, selectionCoordinate) {
        if (selectionCoordinate == null && currentLocation != null) {
            visibleCenterLatitude.value = currentLocation.latitude
            visibleCenterLongitude.value = currentLocation.longitude
            visibleDistanceMeters.value = MapPickerLocatedVisibleDistanceMeters
        }
    }

    // Rebuilt on every recomposition. Selection is enabled only in the WAITING and AVAILABLE
    // states, so permission, location-disabled and error states turn it off.
    val state = MapPickerRenderState(
        centerCoordinate = MapPickerCoordinate(
            visibleCenterLatitude.value,
            visibleCenterLongitude.value,
        ),
        visibleDistanceMeters = visibleDistanceMeters.value,
        userCoordinate = currentLocation,
        selectedCoordinate = selectionCoordinate,
        showUserLocation = locationState.availability in setOf(
            MapPickerLocationAvailability.WAITING,
            MapPickerLocationAvailability.AVAILABLE,
        ),
        longPressMinimumDurationMillis = MapPickerLongPressMinimumDurationMillis,
        selectedLocationTitle = copy.selectedLocationTitle,
        isPageActive = foreground.value,
    )
    // Re-validates whatever the renderer reports and ignores invalid input without changing the
    // state. The country code is taken from the incoming coordinate, and `?: Unit` makes both
    // branches return Unit.
    val onSelect = { coordinate: MapPickerCoordinate ->
        validatedMapPickerCoordinate(coordinate.latitude, coordinate.longitude)
            ?.let { validated ->
                centerLatitude.value = validated.latitude
                centerLongitude.value = validated.longitude
                selectedCountryCode.value = coordinate.countryCode
            }
            ?: Unit
    }
    // Repeats the enablement checks so a stray call does nothing. It calls onConfirmWgs84 before
    // onBack, so the caller has the coordinate before navigation happens.
    val onConfirm = {
        if (renderer != null && selectionCoordinate != null && selectionCoordinate.isValid()) {
            onConfirmWgs84(selectionCoordinate)
            onBack()
        }
    }
    MapPickerContent(
        state = state,
        renderer = renderer,
        locationState = locationState,
        coordinate = selectionCoordinate,
        copy = copy,
        onCoordinateSelected = onSelect,
        onConfirm = onConfirm,
        onBack = onBack,
        modifier = modifier,
    )
}

/**
 * Stacks three parts in a column: the map area, which takes all leftover height through
 * weight(1f), a status line and the confirm button. The navigation bar is drawn inside the same
 * Box after the map, so it sits on top of the map.
 */
@Composable
private fun MapPickerContent(
    state: MapPickerRenderState,
    renderer: (@Composable (Modifier, MapPickerRenderState, (MapPickerCoordinate) -> Unit) -> Unit)?,
    locationState: MapPickerLocationState,
    coordinate: MapPickerCoordinate?,
    copy: MapPickerCopy,
    onCoordinateSelected: (MapPickerCoordinate) -> Unit,
    onConfirm: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val enabled = canConfirmMapPickerSelection(
        rendererAvailable = renderer != null,
        coordinate = coordinate,
    )
    Column(modifier = modifier.fillMaxSize().navigationBarsPadding()) {
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Without a renderer, a fallback panel replaces the map and no selection callback is
            // ever invoked.
            if (renderer == null) {
                MapRendererUnavailable(copy = copy, modifier = Modifier.fillMaxSize())
            } else {
                renderer(Modifier.fillMaxSize(), state, onCoordinateSelected)
                // The status overlay shows for every state other than AVAILABLE, WAITING included.
                if (locationState.availability != MapPickerLocationAvailability.AVAILABLE) {
                    MapLocationStatus(
                        state = locationState,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                    )
                }
            }
            // Declared last in the Box so it is drawn above the renderer.
            MapPickerNavigationBar(
                copy = copy,
                onBack = onBack,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
        Spacer(Modifier.height(12.dp))
        MaodouText(
            text = when {
                renderer == null -> copy.mapUnavailable
                coordinate != null -> formatMapPickerCoordinate(coordinate)
                else -> copy.instruction
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            color = MaodouColors.dimText,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        MapPickerConfirmButton(
            enabled = enabled,
            title = copy.confirm,
            onClick = onConfirm,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Draws a 44dp bar below the status-bar inset, with the title centered and the back button at the
 * start. The cancel label serves as the back button's content description.
 */
@Composable
private fun MapPickerNavigationBar(
    copy: MapPickerCopy,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.fillMaxWidth().statusBarsPadding().height(44.dp)) {
        MaodouText(
            text = copy.title,
            modifier = Modifier.align(Alignment.Center),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        MaodouBackButton(
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp),
            contentDescription = copy.cancel,
            onClick = onBack,
        )
    }
}

/**
 * Fills the map area with a centered title and explanation when no renderer is supplied.
 */
@Composable
private fun MapRendererUnavailable(copy: MapPickerCopy, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(MaodouColors.cardResolvedBackground),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MaodouText(
                text = copy.mapUnavailable,
                color = MaodouColors.primaryText,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            MaodouText(
                text = copy.rendererUnavailable,
                modifier = Modifier.padding(top = 8.dp),
                color = MaodouColors.secondaryText,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * Shows the state's message, or an empty string when it is null. The action link appears only when
 * both onResolve and resolutionTitle are non-null.
 */
@Composable
private fun MapLocationStatus(
    state: MapPickerLocationState,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.78f))
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MaodouText(
            text = state.message.orEmpty(),
            color = MaodouColors.primaryText,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
        val action = state.onResolve
        val actionTitle = state.resolutionTitle
        if (action != null && actionTitle != null) {
            MaodouText(
                text = actionTitle,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .height(36.dp)
                    .clickable(role = Role.Button, onClick = action)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = MaodouColors.cyanAccent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Signals the disabled state visually with 50% alpha. clickable(enabled = false) blocks taps, and
 * the semantics block reports the button as disabled to accessibility services.
 */
@Composable
private fun MapPickerConfirmButton(
    enabled: Boolean,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clip(RoundedCornerShape(12.dp))
            .background(MaodouColors.cyanAccent)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) {
                role = Role.Button
                if (!enabled) disabled()
            },
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(
            text = title,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Merges permission state and the location feed into one status. The when branches set the
 * priority: a missing renderer first, then missing precise permission, then whatever the feed
 * reports.
 */
@Composable
private fun rememberMapPickerLocationState(
    rendererAvailable: Boolean,
    foreground: Boolean,
): MapPickerLocationState {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Saveable, so after a configuration change the screen still counts a request as made and
    // keeps offering the app-settings action instead of a new request.
    val requestedThisSession = rememberSaveable {
        mutableStateOf(false)
    }
    // Bumped after every permission result and every resume. It is a key of the feed's effect, so
    // listening restarts even when neither permission flag changed.
    val permissionRevision = remember { mutableStateOf(0) }
    // Read once on first composition and refreshed by the permission callback and on resume.
    val hasPreciseLocation = remember {
        mutableStateOf(context.hasMapPermission(Manifest.permission.ACCESS_FINE_LOCATION))
    }
    val hasApproximateLocation = remember {
        mutableStateOf(context.hasMapPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        requestedThisSession.value = true
        // A grant counts if the result map says true or the current check passes. This covers
        // entries that are missing from the map or were already granted before the request.
        hasPreciseLocation.value = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            context.hasMapPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        hasApproximateLocation.value = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
            context.hasMapPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        permissionRevision.value += 1
    }

    // Re-reading permissions on ON_RESUME picks up changes the user made elsewhere, such as in the
    // app settings screen opened by the resolve action.
    DisposableEffect(lifecycleOwner) {
        val observation = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasPreciseLocation.value =
                    context.hasMapPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                hasApproximateLocation.value =
                    context.hasMapPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                permissionRevision.value += 1
            }
        }
        lifecycleOwner.lifecycle.addObserver(observation)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observation) }
    }

    // The feed listens only when a renderer exists, the page is in the foreground and precise
    // permission is held. If any of these turns false, the effect restarts and the previous
    // listener is removed.
    val feed = rememberMapPickerLocationFeed(
        enabled = rendererAvailable &&
            foreground &&
            hasPreciseLocation.value,
        preciseGranted = hasPreciseLocation.value,
        permissionRevision = permissionRevision.value,
    )
    return when {
        !rendererAvailable -> MapPickerLocationState(
            availability = MapPickerLocationAvailability.ERROR,
            message = "地图渲染器未接入",
        )
        // Reached whenever precise permission is missing, even if approximate permission is held.
        !hasPreciseLocation.value -> {
            val requested = requestedThisSession.value
            MapPickerLocationState(
                availability = if (requested) {
                    MapPickerLocationAvailability.PERMISSION_DENIED
                } else {
                    MapPickerLocationAvailability.PERMISSION_REQUIRED
                },
                message = when {
                    // The approximate-only message takes precedence over the denied and
                    // not-yet-asked messages.
                    hasApproximateLocation.value -> "当前仅允许模糊定位，请开启精确位置以显示真实当前位置"
                    requested -> "定位权限未授予，地图将使用上海默认中心"
                    else -> "允许精确定位后，地图会移动到你的当前位置"
                },
                resolutionTitle = if (requested) "打开应用设置" else "允许精确定位",
                onResolve = when {
                    // After a request this session, the action opens this app's details page in
                    // system settings via a package URI. Before one, it launches a runtime request
                    // for fine and coarse location together.
                    requested -> {
                        {
                            val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                data = Uri.parse("package:${context.packageName}")
                            }
                            context.startActivity(settings)
                        }
                    }
                    else -> {
                        {
                            permissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                ),
                            )
                        }
                    }
                },
            )
        }
        // Only the feed's AVAILABLE state carries a coordinate through to the screen.
        feed.availability == MapPickerLocationAvailability.AVAILABLE -> MapPickerLocationState(
            availability = MapPickerLocationAvailability.AVAILABLE,
            coordinate = feed.coordinate,
        )
        feed.availability == MapPickerLocationAvailability.LOCATION_DISABLED -> {
            MapPickerLocationState(
                availability = MapPickerLocationAvailability.LOCATION_DISABLED,
                message = "系统定位服务未开启，地图将使用上海默认中心",
                resolutionTitle = "打开定位设置",
                onResolve = {
                    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                },
            )
        }
        // Falls back to a generic message when the feed has none, for example when an exception's
        // localizedMessage is null.
        feed.availability == MapPickerLocationAvailability.ERROR -> MapPickerLocationState(
            availability = MapPickerLocationAvailability.ERROR,
            message = feed.message ?: "暂时无法获取当前位置，地图将使用上海默认中心",
        )
        else -> MapPickerLocationState(
            availability = MapPickerLocationAvailability.WAITING,
            message = "正在获取精确位置，请保持定位服务开启",
        )
    }
}

/**
 * Reports true only while the lifecycle is at least RESUMED. The observer recomputes the value on
 * every event, and the extra assignment after addObserver catches any change between remember and
 * the effect running.
 */
@Composable
private fun rememberMapPickerPageActiveState(): State<Boolean> {
    val lifecycleOwner = LocalLifecycleOwner.current
    val foreground = remember {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycleOwner) {
        val observation = LifecycleEventObserver { _, _ ->
            foreground.value = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycleOwner.lifecycle.addObserver(observation)
        foreground.value = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observation) }
    }
    return foreground
}

/**
 * Owns the LocationManager subscription, restarting it whenever enabled, the permission flag, the
 * revision counter or the manager changes. The returned feed is one of WAITING, AVAILABLE,
 * LOCATION_DISABLED or ERROR.
 */
@Composable
private fun rememberMapPickerLocationFeed(
    enabled: Boolean,
    preciseGranted: Boolean,
    permissionRevision: Int,
): MapPickerLocationFeed {
    val applicationContext = LocalContext.current.applicationContext
    // getSystemService can return null, which is handled as an ERROR below.
    val locationManager = remember(applicationContext) {
        applicationContext.getSystemService(LocationManager::class.java)
    }
    // Kept across effect restarts and starts as WAITING. When listening is disabled the feed is
    // not reset, so it keeps its last value.
    val feed = remember { mutableStateOf(MapPickerLocationFeed(MapPickerLocationAvailability.WAITING)) }
    DisposableEffect(enabled, preciseGranted, permissionRevision, locationManager) {
        // Registers nothing when disabled. An error is reported only when listening was requested
        // but no manager exists.
        if (!enabled || locationManager == null) {
            if (enabled && locationManager == null) {
                feed.value = MapPickerLocationFeed(
                    MapPickerLocationAvailability.ERROR,
                    message = "设备不支持定位服务",
                )
            }
            onDispose {}
        } else {
            // GPS is listed only with precise permission, while the network provider is listed
            // whenever it is enabled. runCatching treats any exception from isProviderEnabled as
            // disabled.
            val providers = buildList {
                if (preciseGranted &&
                    runCatching { locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) }
                        .getOrDefault(false)
                ) {
                    add(LocationManager.GPS_PROVIDER)
                }
                if (runCatching { locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }
                        .getOrDefault(false)
                ) {
                    add(LocationManager.NETWORK_PROVIDER)
                }
            }
            // With no enabled provider, the feed reports LOCATION_DISABLED and nothing is
            // registered.
            if (providers.isEmpty()) {
                feed.value = MapPickerLocationFeed(MapPickerLocationAvailability.LOCATION_DISABLED)
                onDispose {}
            } else {
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        updateMapPickerLocationFeed(feed, location)
                    }

                    // Sets LOCATION_DISABLED only when every listed provider is off.
                    // onProviderEnabled is not overridden, so recovery comes from an effect
                    // restart, such as the revision bump on resume.
                    override fun onProviderDisabled(provider: String) {
                        val anyEnabled = providers.any { candidate ->
                            runCatching { locationManager.isProviderEnabled(candidate) }.getOrDefault(false)
                        }
                        if (!anyEnabled) {
                            feed.value = MapPickerLocationFeed(MapPickerLocationAvailability.LOCATION_DISABLED)
                        }
                    }
                }
                // Resets to WAITING so a stale status from a previous run is not shown while
                // seeding.
                feed.value = MapPickerLocationFeed(MapPickerLocationAvailability.WAITING)
                // A cached fix must not be in the future and must be at most 15,000 ms old. For
                // example, at now = 100,000 fixes at 90,000 and 80,000 give ages of 10 s and 20 s,
                // so only 90,000 is used. Any exception from seeding or registration is captured
                // as the failure below.
                val failure = runCatching {
                    // Seed with the newest cached fix that is at most 15 seconds old.
                    providers
                        .mapNotNull { provider ->
                            runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
                        }
                        .filter { location ->
                            location.time <= System.currentTimeMillis() &&
                                System.currentTimeMillis() - location.time <= 15_000L
                        }
                        .maxByOrNull(Location::getTime)
                        ?.let { location -> updateMapPickerLocationFeed(feed, location) }
                    // Asks for updates at most every 1,000 ms and 5 m per provider. Callbacks
                    // arrive on the main looper, so feed writes happen on the main thread.
                    providers.forEach { provider ->
                        locationManager.requestLocationUpdates(
                            provider,
                            1_000L,
                            5f,
                            listener,
                            Looper.getMainLooper(),
                        )
                    }
                }.exceptionOrNull()
                // A failure replaces the status with ERROR. If some providers were already
                // registered, the onDispose below still removes the listener.
                if (failure != null) {
                    feed.value = MapPickerLocationFeed(
                        availability = MapPickerLocationAvailability.ERROR,
                        message = failure.localizedMessage,
                    )
                }
                // Removing the shared listener stops updates from every provider it was registered
                // with.
                onDispose { locationManager.removeUpdates(listener) }
            }
        }
    }
    // Reading feed.value during composition makes the caller recompose whenever the listener
    // writes a new value.
    return feed.value
}

/**
 * Accepts a fix only if its coordinate is valid and its reported accuracy is at most 50 m;
 * otherwise the feed is left unchanged. For example, a fix with 65 m accuracy leaves the status at
 * WAITING.
 */
internal fun updateMapPickerLocationFeed(
    feed: MutableState<MapPickerLocationFeed>,
    location: Location,
) {
    val coordinate = MapPickerCoordinate(location.latitude, location.longitude)
    if (coordinate.isValid() && location.hasAccuracy() && location.accuracy <= 50f) {
        feed.value = MapPickerLocationFeed(
            availability = MapPickerLocationAvailability.AVAILABLE,
            coordinate = coordinate,
        )
    }
}

/**
 * Compares checkSelfPermission against PERMISSION_GRANTED for one permission.
 */
private fun Context.hasMapPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

/**
 * Shows the renderer-missing layout with Simplified Chinese copy. "zh-Hans" lowercases to
 * "zh-hans", which skips the traditional branch and matches the plain zh prefix.
 */
@Composable
private fun MapPickerUnavailablePreview() {
    val copy = mapPickerCopy(languageTag = "zh-Hans")
    MaodouTheme {
        MapPickerContent(
            state = MapPickerRenderState(
                centerCoordinate = ShanghaiDefaultCoordinate,
                visibleDistanceMeters = MapPickerInitialVisibleDistanceMeters,
                userCoordinate = null,
                selectedCoordinate = null,
                showUserLocation = false,
            ),
            renderer = null,
            locationState = MapPickerLocationState(
                availability = MapPickerLocationAvailability.ERROR,
                message = "地图渲染器未接入",
            ),
            coordinate = null,
            copy = copy,
            onCoordinateSelected = {},
            onConfirm = {},
            onBack = {},
        )
    }
}
