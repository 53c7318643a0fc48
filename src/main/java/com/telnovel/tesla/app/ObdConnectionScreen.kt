/*
 * Runs a screen for scanning for Bluetooth OBD adapters, connecting to one and showing live speed
 * and engine RPM taken from an ObdRepository. ObdConnectionScreen collects the repository state
 * and handles runtime permissions and lifecycle events. It passes plain values and callbacks to
 * ObdConnectionContent, which draws the radar, status text, readings, device list and an options
 * popup. A scan that follows a permission grant is held in a flag until the page is resumed and
 * one frame has passed. Leaving the composition stops the repository, and a diagnostic export
 * writes the repository report as JSON and offers it through the system share sheet.
 */
package com.telnovel.tesla.app

import android.animation.ValueAnimator
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.res.stringResource
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.runtime.withFrameNanos
import com.telnovel.tesla.R
import com.telnovel.tesla.data.obd.AndroidObdPermissions
import com.telnovel.tesla.data.obd.ObdDevice
import com.telnovel.tesla.data.obd.ObdMetricSnapshot
import com.telnovel.tesla.data.obd.ObdPhase
import com.telnovel.tesla.data.obd.ObdRepository
import com.telnovel.tesla.data.obd.ObdState
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.parity.IosSheetActionButton
import com.telnovel.tesla.ui.parity.IosToastCenter
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Stateful wrapper that owns the permission and lifecycle flags and turns them into repository
 * calls, so ObdConnectionContent only has to keep its own popup and dialog flags.
 */
@Composable
fun ObdConnectionScreen(
    repository: ObdRepository,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    pageBackground: PageBackgroundPreference = LocalSettingsSnapshot().pageBackground
) {
    val state by repository.state.collectAsState()
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Drives statusOverride below. It is cleared when the user taps scan again, or when the page
    // resumes and the permissions have been granted in the meantime.
    var permissionDenied by remember { mutableStateOf(false) }
    // Seeded from the current lifecycle state because a page composed while already started would
    // otherwise wait for an ON_START that has already fired. It gates the radar animation.
    var pageActive by remember {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    // Feeds the deferred-scan effect as a key. It turns true on ON_RESUME and false on ON_PAUSE.
    var pageResumed by remember {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Marks that the next permission result belongs to a request made on this page. ON_STOP and
    // back clear it, so a result that arrives late is ignored. It is keyed on repository and
    // lifecycle, so a new repository or owner starts with no pending request.
    var permissionRequested by remember(repository, lifecycle) { mutableStateOf(false) }
    // Set by the permission callback and consumed by the LaunchedEffect below, which starts the
    // scan.
    var scanAfterPermission by remember(repository, lifecycle) { mutableStateOf(false) }
    // Resolved here because exportObdDiagnostics runs outside composition and cannot call
    // stringResource.
    val exportLogs = stringResource(R.string.obd_export_logs)
    val exportFailed = stringResource(R.string.obd_export_failed)
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Reads the flag and clears it before checking, so each request is handled once. If stop
        // or back already cleared it, neither branch runs and the state stays as it was.
        val wasRequested = permissionRequested
        permissionRequested = false
        // Checks the real permission state through AndroidObdPermissions rather than the result
        // map handed to this callback.
        if (wasRequested && AndroidObdPermissions.granted(context)) {
            permissionDenied = false
            // The scan is not started here because the result can arrive before the activity
            // resumes. The effect below starts it once the page is resumed.
            scanAfterPermission = true
        } else if (wasRequested) {
            permissionDenied = true
        }
    }
    // Reruns whenever the flag or the resume state changes. For example, a grant delivered while
    // paused finds pageResumed false and returns; the next ON_RESUME sets it true, so the effect
    // runs again and scans.
    LaunchedEffect(repository, lifecycle, scanAfterPermission, pageResumed) {
        if (!scanAfterPermission || !pageResumed) return@LaunchedEffect
        // Wait one frame so the permission dialog has fully gone before scanning.
        withFrameNanos {}
        // Checks again after the frame because the flag may have been cleared by ON_STOP or back.
        // The page may also have paused during the frame, which the lifecycle reports directly
        // before pageResumed is updated.
        if (
            scanAfterPermission &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            // Cleared before scanning so the effect does not start a second scan when it reruns.
            scanAfterPermission = false
            // Permissions can be revoked between the grant and this point, so they are checked
            // once more.
            if (AndroidObdPermissions.granted(context)) {
                repository.startScan()
            }
        }
    }
    // Keyed on repository and lifecycle. Changing either removes the old observer and stops the
    // old repository through onDispose.
    DisposableEffect(repository, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) pageActive = true
            if (event == Lifecycle.Event.ON_RESUME) {
                pageResumed = true
                // Covers returning from system settings with permissions now granted: the denial
                // message goes away without a new request.
                if (permissionDenied && AndroidObdPermissions.granted(context)) {
                    permissionDenied = false
                }
            }
            if (event == Lifecycle.Event.ON_PAUSE) {
                pageResumed = false
            }
            // Drops any pending request and deferred scan, so a result delivered while the page is
            // hidden cannot start a scan later.
            if (event == Lifecycle.Event.ON_STOP) {
                pageActive = false
                permissionRequested = false
                scanAfterPermission = false
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Every way of leaving this composition, including back, ends scanning or the
            // connection.
            repository.stop()
        }
    }
    ObdConnectionContent(
        state = state,
        onScan = remember(context, repository, permissions) {
            {
                permissionDenied = false
                scanAfterPermission = false
                if (AndroidObdPermissions.granted(context)) repository.startScan()
                else {
                    permissionRequested = true
                    permissions.launch(AndroidObdPermissions.required())
                }
            }
        },
        onStop = remember(repository) { repository::stop },
        onDevice = remember(repository) { repository::connectDevice },
        onBack = remember(permissionRequested, scanAfterPermission, onBack) {
                {
                    permissionRequested = false
                    scanAfterPermission = false
                    onBack()
                }
            },
        modifier = modifier,
        statusOverride = if (permissionDenied) stringResource(R.string.obd_permission_denied) else null,
        pageActive = pageActive,
        onExportLogs = { exportObdDiagnostics(context, repository, exportLogs, exportFailed) },
        pageBackground = pageBackground
    )
}

/**
 * Every failure inside runCatching ends in a single toast with exportFailed. This includes the
 * directory check, JSON building, file writing, URI creation and starting the chooser.
 */
private fun exportObdDiagnostics(
    context: Context,
    repository: ObdRepository,
    exportLogs: String,
    exportFailed: String
) {
    runCatching {
        val directory = File(context.cacheDir, "diagnostic-exports")
        // check throws IllegalStateException when the folder is missing and cannot be created,
        // which sends the export to the failure toast.
        check(directory.isDirectory || directory.mkdirs())
        val now = Instant.now()
        // Pruning runs before the new file exists, so this call can never remove the export it is
        // about to write.
        pruneDiagnosticExports(directory, now)
        // Copies the repository report into a JSONObject and adds fixed version and build fields
        // plus the device's Android release string.
        val bundle = JSONObject(repository.diagnosticReport())
            .put("appVersion", "1.5.0")
            .put("build", "10505")
            .put("systemVersion", Build.VERSION.RELEASE)
        // Each export gets a random UUID name, so repeated exports never overwrite each other.
        val file = File(directory, "obd-${UUID.randomUUID()}.json")
        // If writing, URI creation or launching fails, the half-made file is deleted and the error
        // is rethrown, so runCatching still shows the toast.
        try {
            // Uses an indent of 2 spaces to make the JSON readable.
            file.writeText(bundle.toString(2))
            // FileProvider.getUriForFile throws IllegalArgumentException when no path configured
            // for this authority covers the file, and that ends in the failure toast.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.acceleration-share", file)
            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "application/json"; putExtra(Intent.EXTRA_STREAM, uri)
                // Puts the stream URI into ClipData as well as EXTRA_STREAM, so the read grant
                // flag applies to it when the intent passes through the chooser.
                clipData = ClipData.newRawUri(file.name, uri);
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }, exportLogs))
        } catch (error: Exception) {
            file.delete(); throw error
        }
    }.onFailure { IosToastCenter.show(exportFailed) }
}

/**
 * Stateless apart from the options popup and compatibility dialog flags. It derives every display
 * mode from state.phase and sends all actions out through its callbacks.
 */
@Composable
fun ObdConnectionContent(
    state: ObdState,
    onScan: () -> Unit,
    onStop: () -> Unit,
    onDevice: (ObdDevice) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    statusOverride: String? = null,
    pageActive: Boolean = true,
    onExportLogs: (() -> Unit)? = null,
    pageBackground: PageBackgroundPreference = LocalSettingsSnapshot().pageBackground
) {
    val feedback = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Uses the first configured locale, or the JVM default if there is none, to format the
    // readings.
    val locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
    val optionsDescription = stringResource(R.string.obd_options)
    val compatibility = stringResource(R.string.obd_compatibility)
    val unnamedDevice = stringResource(R.string.obd_unnamed_device)
    val connectDevice = stringResource(R.string.obd_connect_device)
    var showingCompatibility by remember { mutableStateOf(false) }
    var showingOptions by remember { mutableStateOf(false) }
    val scanning = state.phase == ObdPhase.SCANNING
    val active = state.phase == ObdPhase.READING
    // READING belongs to both active and connecting, so while reading both flags are true. The
    // code below relies on that.
    val connecting = state.phase in setOf(ObdPhase.CONNECTING, ObdPhase.INITIALIZING, ObdPhase.READING)
    val bodyScroll = rememberScrollState()
    BackHandler { onBack() }
    // Receives a top inset from MaodouScrollEdgeLayout and pads the scrolling column by it, so the
    // body starts below the header.
    val content: @Composable (Dp) -> Unit = { headerInset ->
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(bodyScroll).padding(top = headerInset).navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Width is capped at 720dp and centred by the outer column's alignment, which keeps
            // wide screens readable.
            Column(
                modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth().padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // The radar is hidden only while readings are shown.
                if (!active) {
                    BoxWithConstraints(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Animates only while scanning, while the page is started and while system
                        // animations are on. If the user turns off animator duration scale,
                        // areAnimatorsEnabled is false and the radar stays still.
                        ObdScanRadar(
                            scanning && pageActive && ValueAnimator.areAnimatorsEnabled(),
                            Modifier.fillMaxWidth().height(minOf(maxWidth * 0.9f, 300.dp))
                        )
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A permission override takes priority. Otherwise the status code maps to a
                    // string, and any code the mapping does not recognise shows the read-failed
                    // text.
                    val status = statusOverride ?: stringResource(obdStatusResource(state.statusCode))
                    MaodouText(
                        status,
                        modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Normal,
                        color = MaodouColors.primaryText,
                        style = ObdStatusTextStyle,
                        textAlign = TextAlign.Center
                    )
                    // Shows the introduction while idle or scanning. While connecting it shows the
                    // selected device name, using the unnamed text for a blank name, and shows
                    // nothing when no device is selected.
                    val detail = if (!connecting) stringResource(R.string.obd_introduction)
                    else state.selectedDevice?.name?.ifBlank { unnamedDevice }
                    if (detail != null) MaodouText(
                        detail,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaodouColors.secondaryText,
                        fontSize = 13.sp,
                        style = ObdFootnoteTextStyle,
                        textAlign = TextAlign.Center
                    )
                }
                // The metrics card and hint appear only in the READING phase.
                if (active) {
                    val unsupported = stringResource(R.string.obd_parameter_unsupported)
                    Column(
                        modifier = Modifier.fillMaxWidth().maodouGlassCard(RoundedCornerShape(16.dp)).padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        MaodouText(
                            stringResource(R.string.obd_speed),
                            color = MaodouColors.secondaryText,
                            fontSize = 15.sp,
                            style = ObdStatusTextStyle.copy(lineHeight = 18f.sp)
                        )
                        MaodouText(
                            if (state.speedSupported) {
                                stringResource(R.string.obd_reading_speed, formatObdReading(state.snapshot.speedKilometersPerHour, locale))
                            } else unsupported,
                            color = MaodouColors.primaryText,
                            fontSize = 36.sp,
                            fontWeight = FontWeight.SemiBold,
                            style = ObdStatusTextStyle.copy(fontFeatureSettings = "tnum", lineHeight = 43f.sp)
                        )
                        MaodouText(
                            stringResource(R.string.obd_engine_rpm),
                            color = MaodouColors.secondaryText,
                            fontSize = 15.sp,
                            style = ObdStatusTextStyle.copy(lineHeight = 18f.sp)
                        )
                        MaodouText(
                            if (state.rpmSupported) {
                                stringResource(R.string.obd_reading_rpm, formatObdReading(state.snapshot.engineRPM, locale))
                            } else unsupported,
                            color = MaodouColors.primaryText,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Medium,
                            style = ObdStatusTextStyle.copy(fontFeatureSettings = "tnum", lineHeight = 36f.sp)
                        )
                    }
                    MaodouText(
                        stringResource(R.string.obd_measurement_hint),
                        color = MaodouColors.secondaryText,
                        fontSize = 13.sp,
                        style = ObdFootnoteTextStyle
                    )
                }
            // Order matters: active is tested before connecting because READING sets both. While
            // reading the button therefore says disconnect, not cancel.
            val actionTitle = when {
                active -> stringResource(R.string.obd_disconnect)
                connecting -> stringResource(R.string.owner_settings_cancel)
                scanning -> stringResource(R.string.obd_stop_scan)
                else -> stringResource(R.string.obd_scan)
            }
            // Scan and stop-scan use the filled primary style; cancel and disconnect use the glass
            // style. The extra 16dp top gap appears only when idle.
            ObdActionButton(
                title = actionTitle,
                primary = !connecting,
                modifier = Modifier.padding(top = if (connecting || scanning) 0.dp else 16.dp)
            ) { feedback.performHapticFeedback(HapticFeedbackType.ContextClick); if (connecting || scanning) onStop() else onScan() }
            // The device list is hidden once a connection starts. It is shown while scanning or
            // idle whenever the list has devices.
            if (!connecting && state.devices.isNotEmpty()) {
                MaodouText(stringResource(R.string.obd_nearby_devices), color = MaodouColors.primaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // The list scrolls on its own between 80dp and 360dp tall, inside the body's own
                // vertical scroll.
                Column(
                    modifier = Modifier.fillMaxWidth().maodouGlassCard(RoundedCornerShape(16.dp)).heightIn(min = 80.dp, max = 360.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top
                ) {
                    // Each row hands its own device to onDevice. The click label gives
                    // accessibility services a verb for the action.
                    state.devices.forEach { device ->
                        Column(
                            modifier = Modifier.fillMaxWidth().clickable(onClickLabel = connectDevice, role = Role.Button, onClick = { feedback.performHapticFeedback(HapticFeedbackType.ContextClick); onDevice(device) }).padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 14.dp),
                            verticalArrangement = Arrangement.spacedBy(5.dp)
                        ) {
                            MaodouText(device.name.ifBlank { unnamedDevice }, color = MaodouColors.primaryText, fontSize = 17.sp)
                            // Shows only the identifier suffix, formatted into the device-id
                            // string.
                            MaodouText(stringResource(R.string.obd_device_id, device.identifierSuffix), color = MaodouColors.secondaryText, fontSize = 13.sp)
                        }
                    }
                }
            }
            }
        }
    }
    // Header row with back on the left, the title centred and the options button on the right.
    val headerContent: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().height(54.dp).padding(start = 16.dp, end = 16.dp, bottom = 10.dp)
        ) {
            MaodouBackButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart), contentDescription = stringResource(R.string.owner_settings_back))
            MaodouText(stringResource(R.string.owner_obd), modifier = Modifier.align(Alignment.Center), color = MaodouColors.primaryText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, style = ObdHeadlineTextStyle)
            // Draws the options icon: a 10dp ring with a 2dp stroke and three 1.4dp dots placed
            // 4dp left of, at and 4dp right of the centre.
            Canvas(
                Modifier.align(Alignment.CenterEnd)
                    .size(44.dp)
                    .maodouGlassCard(CircleShape)
                    .clickable(role = Role.Button) { feedback.performHapticFeedback(HapticFeedbackType.ContextClick); showingOptions = true }
                    .semantics { contentDescription = optionsDescription }
            ) {
                drawCircle(MaodouColors.lightBackground, 10.dp.toPx(), style = Stroke(2.dp.toPx()))
                listOf(-4f, 0f, 4f).forEach { drawCircle(MaodouColors.lightBackground, 1.4.dp.toPx(), center + Offset(it.dp.toPx(), 0f)) }
            }
            // Anchored to the top end of the header box and offset 48dp down, just below the 44dp
            // button. Being focusable lets the popup take back presses, and a tap outside
            // dismisses it.
            if (showingOptions) {
                val exportLogs = stringResource(R.string.obd_export_logs)
                Popup(
                    alignment = Alignment.TopEnd,
                    offset = IntOffset(0, with(density) { 48.dp.roundToPx() }),
                    onDismissRequest = { showingOptions = false },
                    properties = PopupProperties(focusable = true)
                ) {
                    Column(
                        modifier = Modifier.width(248.dp).maodouGlassCard(RoundedCornerShape(14.dp))
                    ) {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(46.dp)
                                .clickable(role = Role.Button) { showingOptions = false; showingCompatibility = true }
                                .padding(horizontal = 16.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            MaodouText(
                                compatibility,
                                color = MaodouColors.primaryText,
                                fontSize = 17.sp
                            )
                        }
                        // The export row appears only when a callback is supplied. The previews
                        // pass none.
                        if (onExportLogs != null) {
                            Box(
                                modifier = Modifier.fillMaxWidth().height(46.dp)
                                    .clickable(role = Role.Button) { showingOptions = false; onExportLogs() }
                                    .padding(horizontal = 16.dp),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                MaodouText(
                                    exportLogs,
                                    color = MaodouColors.primaryText,
                                    fontSize = 17.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // Paints primaryBackground under the chosen page background. The header and body are laid out
    // around the shared body scroll state.
    SelectedPageBackgroundSurface(
        pageBackground,
        modifier.fillMaxSize().background(MaodouColors.primaryBackground)
    ) {
        MaodouScrollEdgeLayout(
            scrollState = bodyScroll,
            navigationBar = headerContent,
            content = content
        )
    }
    // The dialog sits outside the page layout. Both OK and dismiss clear the flag.
    if (showingCompatibility) {
        val compatibilityDetail = stringResource(R.string.obd_compatibility_detail)
        val compatibilityOk = stringResource(R.string.obd_compatibility_ok)
        IosAlertDialog(
            onDismissRequest = { showingCompatibility = false },
            confirmButton = { IosSheetActionButton(compatibilityOk) { showingCompatibility = false } },
            title = { MaodouText(compatibility) },
            text = { MaodouText(compatibilityDetail) }
        )
    }
}

/**
 * Maps repository status codes to string resources. Any code not listed falls back to the
 * read-failed text rather than throwing.
 */
private fun obdStatusResource(code: String): Int = when (code) {
    "bluetooth_unsupported" -> R.string.obd_status_bluetooth_unsupported
    "stopped" -> R.string.obd_status_stopped
    "write_failed" -> R.string.obd_status_write_failed
    "connection_failed" -> R.string.obd_status_connection_failed
    "disconnected" -> R.string.obd_status_disconnected
    "timeout" -> R.string.obd_status_timeout
    "initialization_failed" -> R.string.obd_status_initialization_failed
    "scanning" -> R.string.obd_status_scanning
    "connecting" -> R.string.obd_status_connecting
    "location_denied" -> R.string.obd_status_location_denied
    "initializing" -> R.string.obd_status_initializing
    "bluetooth_waiting" -> R.string.obd_status_bluetooth_waiting
    "bluetooth_off" -> R.string.obd_status_bluetooth_off
    "location_off" -> R.string.obd_status_location_off
    "no_devices" -> R.string.obd_status_no_devices
    "connection_busy" -> R.string.obd_status_connection_busy
    "notification_failed" -> R.string.obd_status_notification_failed
    "incompatible_device" -> R.string.obd_status_incompatible_device
    "reading" -> R.string.obd_status_reading
    "unsupported_pids" -> R.string.obd_status_unsupported_pids
    "bluetooth_denied" -> R.string.obd_status_bluetooth_denied
    "invalid_response" -> R.string.obd_status_invalid_response
    "connection_timeout" -> R.string.obd_status_connection_timeout
    "scan_finished" -> R.string.obd_status_scan_finished
    "initial" -> R.string.obd_status_initial
    "vehicle_unavailable" -> R.string.obd_status_vehicle_unavailable
    else -> R.string.obd_status_read_failed
}

/**
 * A primary button is clipped before its fill so the solid colour follows the 12dp corners, and
 * its text uses the background colour for contrast. Other buttons use the 16dp glass card.
 */
@Composable
private fun ObdActionButton(title: String, primary: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(if (primary) 12.dp else 16.dp)
    Box(
        modifier = modifier.fillMaxWidth().heightIn(min = 50.dp).then(
            if (primary) Modifier.clip(shape).background(MaodouColors.primaryText)
            else Modifier.maodouGlassCard(shape)
        ).clickable(role = Role.Button, onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        MaodouText(
            title,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (primary) MaodouColors.primaryBackground else MaodouColors.primaryText,
            style = ObdHeadlineTextStyle,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Turning off font padding and centring text in a fixed line height with no trim makes each line
 * box exactly lineHeight tall. The footnote and headline styles copy it and change only the line
 * height.
 */
private val ObdStatusTextStyle = TextStyle(
    fontFamily = MaodouFonts.text,
    lineHeight = 26.333334.sp,
    letterSpacing = 0.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None
    )
)

private val ObdFootnoteTextStyle = ObdStatusTextStyle.copy(lineHeight = 15.666667.sp)
private val ObdHeadlineTextStyle = ObdStatusTextStyle.copy(lineHeight = 20.333334.sp)

/**
 * Initial state with no-op callbacks: shows the radar, the introduction and the scan button.
 */
@Preview(showBackground = true)
@Composable
private fun ObdInitialPreview() { MaodouTheme { ObdConnectionContent(ObdState(), {}, {}, {}, {}) } }

@Preview(showBackground = true)
@Composable
private fun ObdReadingPreview() {
    // READING phase with a selected device and snapshot values of 88 and 1480, so the metrics card
    // is shown instead of the radar.
    MaodouTheme {
        ObdConnectionContent(
            ObdState(
                phase = ObdPhase.READING,
                statusCode = "reading",
                selectedDevice = ObdDevice("preview", "Tesla OBD", -48),
                snapshot = ObdMetricSnapshot(88.0, 1_480.0)
            ),
            {},
            {},
            {},
            {}
        )
    }
}
