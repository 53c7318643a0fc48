/*
 * Shows a vehicle's recorded drive history and controls when other-vehicle driving data is
 * recorded. The recording helper hands back a callback that routes use to report whether they are
 * collecting. Recording runs only while the eligible dashboard route is on top, it reports
 * collecting, and the presentation source is live; while recording, a dashboard collector stays
 * open and a speed subscription is held while the screen is resumed. The statistics helper and the
 * screen read repository flows only while resumed, and date, time, time-zone and clock-format
 * broadcasts make the statistics and timestamps refresh.
 */
package com.telnovel.tesla.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.icu.util.TimeZone
import android.provider.Settings
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.R
import com.telnovel.tesla.data.OtherVehicleDriveArchive
import com.telnovel.tesla.data.OtherVehicleDrivingRepository
import com.telnovel.tesla.data.OtherVehicleDrivingRuntime
import com.telnovel.tesla.data.OtherVehicleDrivingStatistics
import com.telnovel.tesla.data.ThemeDataSubscriptionCoordinator
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

@Composable
private fun rememberOtherVehicleDrivingRepository(): OtherVehicleDrivingRepository {
    // The application context is used so that the remembered repository does not hold on to an
    // activity.
    val context = LocalContext.current.applicationContext
    val environment = ApiServerSelection.environmentName(context)
    // The repository is keyed on the environment name, so switching servers gives a new
    // repository, and every state keyed on it downstream starts over.
    return remember(context, environment) { OtherVehicleDrivingRuntime.repository(context, environment) }
}

@Composable
internal fun rememberOtherVehicleDrivingRecording(
    brand: String?,
    routes: List<AppRoute>,
    source: PresentationSource,
    repository: OtherVehicleDrivingRepository = rememberOtherVehicleDrivingRepository(),
    subscriptions: ThemeDataSubscriptionCoordinator = DashboardThemeDataSubscriptions.coordinator,
): (AppRoute, Boolean) -> Unit {
    // Only the route chosen by otherVehicleRecordingDashboard can turn recording on, and when
    // there is none the returned callback never changes state.
    val eligibleRoute = otherVehicleRecordingDashboard(routes)
    val presentationId = eligibleRoute?.presentationId
    // Changing the repository, brand or presentation id resets the flag to false, so recording
    // stops until the route reports collecting again.
    val state = remember(repository, brand, presentationId) { mutableStateOf(false) }
    // Recording only happens while the eligible dashboard is shown with live data.
    val recordingBrand =
        brand?.takeIf { state.value && source == PresentationSource.LIVE }
    // When recordingBrand changes, the effect restarts: the old collector is closed on dispose
    // before a new one opens, and a null brand opens nothing.
    DisposableEffect(repository, recordingBrand, presentationId) {
        val collector = recordingBrand?.let(repository::observeDashboard)
        onDispose { collector?.close() }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // repeatOnLifecycle cancels the subscription block on pause and runs it again on resume, so
    // SPEED data is only requested while the screen is resumed and recording is on.
    LaunchedEffect(lifecycle, recordingBrand, subscriptions, presentationId) {
        if (recordingBrand != null) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                subscriptions.collectThemeSubscriptions()
            }
        }
    }
    // Routes are compared by identity (===), not by equality, and must be both the eligible route
    // and the last one; with routes [A, B] and A eligible, a report from A changes nothing because
    // B is on top.
    return remember(routes, eligibleRoute, state) {
        { route: AppRoute, collecting: Boolean ->
            if (route === eligibleRoute && route === routes.lastOrNull()) {
                state.value = collecting
            }
        }
    }
}

/**
 * Returns null until the repository's first statistics value arrives.
 */
@Composable
fun rememberOtherVehicleDrivingStatistics(brand: String): OtherVehicleDrivingStatistics? {
    val context = LocalContext.current.applicationContext
    val repository = rememberOtherVehicleDrivingRepository()
    // key drops the remembered flow when the repository or brand changes; remember(context) alone
    // would keep the old brand's flow.
    return key(repository, brand) {
        val flow =
            remember(context) {
                repository.observeStatistics(brand, otherVehicleCalendarChanges(context))
            }
        flow.collectAsStateWithLifecycle(
            initialValue = null,
            minActiveState = Lifecycle.State.RESUMED,
        ).value
    }
}

// Emits once on start and again whenever the date, time, time zone or (optionally) the 12/24-hour setting changes.
private fun otherVehicleCalendarChanges(
    context: Context,
    observeClockFormat: Boolean = false,
): Flow<Unit> = callbackFlow {
    // Clock-format changes are only watched when observeClockFormat is true, which the screen
    // passes; the statistics helper uses the default false.
    val receiver =
        object : BroadcastReceiver() {
            override fun onReceive(broadcastContext: Context?, intent: Intent?) {
                // onReceive cannot suspend, so trySend is used, and conflate at the end merges
                // bursts of broadcasts into one pending signal.
                trySend(Unit)
            }
        }
    ContextCompat.registerReceiver(
        context,
        receiver,
        IntentFilter().apply {
            addAction(Intent.ACTION_DATE_CHANGED)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        },
        ContextCompat.RECEIVER_NOT_EXPORTED,
    )
    val clockFormatObserver =
        if (observeClockFormat) {
            // With a null handler, onChange is called on a binder thread, and trySend can be
            // called from any thread.
            object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) {
                    trySend(Unit)
                }
            }.also {
                context.contentResolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.TIME_12_24),
                    false,
                    it,
                )
            }
        } else {
            null
        }
    // This first emission lets collectors compute their value at once, without waiting for a
    // broadcast.
    trySend(Unit)
    // Both registrations are undone when the collector cancels, so leaving the composition or the
    // lifecycle window releases the receiver and observer.
    awaitClose {
        context.unregisterReceiver(receiver)
        clockFormatObserver?.let(context.contentResolver::unregisterContentObserver)
    }
}.conflate()

/**
 * Displays the drive archive for brand and calls onBack from both the back button and the system
 * back gesture.
 */
@Composable
fun OtherVehicleDrivingScreen(
    brand: String?,
    speedUnit: SpeedUnitPreference,
    onBack: () -> Unit,
    repository: OtherVehicleDrivingRepository = rememberOtherVehicleDrivingRepository(),
) {
    val context = LocalContext.current.applicationContext
    val uiState = key(repository, brand) {
        // This is remembered without keys, but the enclosing key on repository and brand rebuilds
        // it; a null brand gives a flow that only yields null, which shows the empty message.
        val flow = remember<Flow<OtherVehicleDriveArchive?>> {
            if (brand == null) flowOf(null) else repository.observeArchive(brand)
        }
        flow.collectAsStateWithLifecycle(
            initialValue = null,
            minActiveState = Lifecycle.State.RESUMED,
        ).value
    }
    // Zone and 24-hour setting are read again at each emission, so a time-zone or 12/24 change
    // reformats every timestamp.
    val calendarBase =
        remember(context) {
            otherVehicleCalendarChanges(context, true)
                .map { ZoneId.systemDefault() to DateFormat.is24HourFormat(context) }
        }
    // The current values are used as the starting state, so the first frame already has a zone and
    // clock mode before the flow emits.
    val initialCalendar =
        remember(context) { ZoneId.systemDefault() to DateFormat.is24HourFormat(context) }
    val (zone, clockIs24Hour) =
        calendarBase.collectAsStateWithLifecycle(
            initialValue = initialCalendar,
            minActiveState = Lifecycle.State.RESUMED,
        ).value
    val drives = uiState?.drives.orEmpty()
    // The scroll position is reset when the repository or brand changes, so one brand's offset
    // does not carry over to another.
    val listState = key(repository, brand) { rememberLazyListState() }
    BackHandler(onBack = onBack)
    val locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
    // The skeleton becomes "yMMMdHm" for a 24-hour clock, "yMMMdBhm" for a 12-hour clock in
    // Chinese, so that a day-period word is used, and "yMMMdhm" otherwise. The ICU formatter has
    // its own TimeZone, so it is set from the java.time zone id.
    val dateFormat =
        remember(locale, zone, clockIs24Hour) {
            android.icu.text.DateFormat
                .getInstanceForSkeleton(
                    "yMMMd" +
                        if (clockIs24Hour) {
                            "Hm"
                        } else if (locale.language == "zh") {
                            "Bhm"
                        } else {
                            "hm"
                        },
                    locale,
                )
                .apply { timeZone = TimeZone.getTimeZone(zone.id) }
        }
    val durationFormatter = remember(locale) { OtherVehicleDriveDurationFormatter(locale) }
    val secondary = MaodouColors.secondaryText
    val primary = MaodouColors.primaryText
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        Box(
            modifier = Modifier.fillMaxWidth().height(64.dp),
            contentAlignment = Alignment.Center,
        ) {
            MaodouBackButton(
                contentDescription = stringResource(R.string.driving_history_back),
                onClick = onBack,
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp),
            )
            MaodouText(
                text = stringResource(R.string.driving_data_title),
                color = primary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Column(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 24.dp, bottom = 16.dp),
        ) {
            MaodouText(
                text = stringResource(R.string.driving_history_title),
                color = secondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 4.dp),
            )
            MaodouGlassCard(
                shape = RoundedCornerShape(26.dp),
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
            ) {
                LazyColumn(state = listState, modifier = Modifier.fillMaxWidth()) {
                    if (drives.isEmpty()) {
                        item {
                            MaodouText(
                                text =
                                    stringResource(
                                        when (uiState?.available) {
                                            true -> R.string.driving_history_empty
                                            false -> R.string.driving_history_unavailable
                                            null -> when {
                                                brand == null -> R.string.driving_history_empty
                                                else -> R.string.driving_history_loading
                                            }
                                        },
                                    ),
                                color = secondary,
                                modifier = Modifier.padding(16.dp),
                            )
                        }
                    } else {
                        // Each drive except the last gets a divider; with three drives, indices 0
                        // and 1 show one and index 2 does not.
                        itemsIndexed(drives) { index, drive ->
                            OtherVehicleDriveItem(
                                drive = drive,
                                showDivider = index < drives.lastIndex,
                                dateFormat = dateFormat,
                                speedUnit = speedUnit,
                                durationFormatter = durationFormatter,
                                locale = locale,
                            )
                        }
                    }
                }
            }
            MaodouText(
                text = stringResource(R.string.driving_history_explanation),
                color = secondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp),
            )
        }
    }
}

/**
 * Keeps a SPEED subscription open until the calling coroutine is cancelled; finally closes it even
 * on cancellation, which is the only way this function ends.
 */
private suspend fun ThemeDataSubscriptionCoordinator.collectThemeSubscriptions() {
    val subscription = subscribe(setOf(ThemeDataRequirement.SPEED))
    try {
        awaitCancellation()
    } finally {
        subscription.close()
    }
}
