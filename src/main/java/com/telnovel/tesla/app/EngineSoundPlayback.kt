/*
 * Plays an engine sound driven by vehicle or demo data. A bank is loaded on a coroutine, audio
 * focus is requested, an EngineSoundWebAudio is created, and a main-looper pump feeds it a drive
 * value every 50 ms until stop. A generation counter tags each start, and every callback, pump
 * tick and timeout compares its captured token with it, so work from a released start does
 * nothing. Compose helpers build the assets and player, track lifecycle resumption and screen-off,
 * and push snapshots through update on each composition. They also hold a theme-data subscription
 * only while playback is visible and not OFF.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.telnovel.tesla.model.ThemeDataSnapshot
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeSpeedSource
import java.time.Duration

/**
 * A player is tied to one mode, and the start, reload and preview entry points each check it, so
 * calling the wrong one throws IllegalStateException.
 */
class EngineSoundPlayback(
    private val context: Context,
    private val scope: CoroutineScope,
    private val mode: EngineSoundPlaybackMode = EngineSoundPlaybackMode.DRIVE,
) {
    private val manager = context.applicationContext.getSystemService(AudioManager::class.java)!!
    private val handler = Handler(Looper.getMainLooper())
    val state = MutableStateFlow(EngineSoundPlaybackState.OFF)
    val error = MutableStateFlow<String?>(null)

    /**
     * Read by the pump on every tick, so the audio always follows the most recent snapshot passed
     * to update rather than one captured at start.
     */
    @Volatile
    private var snapshot: ThemeDataSnapshot? = null
    private var audio: EngineSoundWebAudio? = null
    /**
     * Holds the last diagnostics message from the audio bridge; it is cleared when audio is
     * created and on release.
     */
    internal var diagnostics: JSONObject? = null
        private set
    private var focus: AudioFocusRequest? = null
    private var loadJob: Job? = null
    private var inputPump: Runnable? = null
    private var readyTimeout: Runnable? = null
    /**
     * Incremented on every start and every release; callbacks compare their captured token with it
     * so that late results from an older start are ignored.
     */
    private var generation = 0
    /**
     * Playback can only start while this is true, and setting it to false stops everything.
     */
    private var visible = false

    /**
     * Called after each composition with the current snapshot; an update with visible false stops
     * playback.
     */
    fun update(snapshot: ThemeDataSnapshot, visible: Boolean) {
        this.snapshot = snapshot
        updateVisibility(visible)
    }

    /**
     * Becoming visible again does not restart playback; a caller has to call start again.
     */
    fun updateVisibility(visible: Boolean) {
        this.visible = visible
        if (!visible) stop()
    }

    fun start(assets: EngineSoundAssets) {
        check(mode == EngineSoundPlaybackMode.DRIVE)
        startLoading(replace = false) { assets.loadSelected() }
    }

    /**
     * Restarts with the currently selected sound only when visible and already LOADING or PLAYING;
     * when OFF it does nothing.
     */
    fun reloadSelectedIfActive(assets: EngineSoundAssets) {
        check(mode == EngineSoundPlaybackMode.DRIVE)
        if (visible && state.value != EngineSoundPlaybackState.OFF) startLoading(replace = true) { assets.loadSelected() }
    }

    fun preview(assets: EngineSoundAssets, sound: EngineSoundDescriptor) {
        check(mode == EngineSoundPlaybackMode.PREVIEW)
        startLoading(replace = false) { assets.loadForPreview(sound) }
    }

    /**
     * Shared start path. Without replace it refuses unless the state is OFF; with replace it tears
     * down the running playback first. Both paths return at once while the player is hidden.
     */
    private fun startLoading(replace: Boolean, load: suspend () -> EngineSoundBank) {
        if (!visible || !replace && state.value != EngineSoundPlaybackState.OFF) return
        if (replace) releasePlayback()
        AnalyticsRuntime.trackEvent(
            "engine_sound_operation",
            mapOf(
                "action" to "start",
                "mode" to mode.name.lowercase(),
            ),
        )
        // Token for this start; releasePlayback and later starts bump generation, so this launch's
        // checks then fail.
        val token = ++generation
        error.value = null
        state.value = EngineSoundPlaybackState.LOADING
        loadJob = scope.launch {
            try {
                // load may suspend, so visibility and the token are checked again afterwards
                // because a stop or a newer start can happen meanwhile.
                val bank = load()
                if (!visible || token != generation) return@launch
                val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                // Any focus change other than AUDIOFOCUS_GAIN, including transient loss and
                // ducking, stops playback, but only while this start is current.
                val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener({ change ->
                        if (change != AudioManager.AUDIOFOCUS_GAIN && token == generation) {
                            stop()
                        }
                    }, handler)
                    .build()
                // Stored before the request is made, so stop abandons it even when the grant is
                // refused.
                focus = request
                if (manager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    stop("音频正在被其他应用使用")
                    return@launch
                }
                // Checked again after focus is granted; stop here also abandons the focus just
                // taken.
                if (!visible || token != generation) {
                    stop()
                    return@launch
                }
                diagnostics = null
                // Messages from the audio bridge are dropped once the token is stale. A ready
                // message cancels the timeout and moves to PLAYING, an error message stops with a
                // message, and diagnostics are kept.
                audio = EngineSoundWebAudio(context, bank) { message ->
                    if (token != generation) return@EngineSoundWebAudio
                    when (message.optString("type")) {
                        "ready" -> {
                            readyTimeout?.let(handler::removeCallbacks)
                            readyTimeout = null
                            state.value = EngineSoundPlaybackState.PLAYING
                        }
                        "error" -> stop("声音输出已中断，请重新开启")
                        "diagnostics" -> diagnostics = message
                    }
                }
                // If no ready message arrives within 30 seconds while the state is still LOADING,
                // playback stops with a timeout message.
                val timeout = Runnable {
                    if (token == generation && state.value == EngineSoundPlaybackState.LOADING) {
                        stop("声音加载超时，请重新开启")
                    }
                }.also { readyTimeout = it }
                handler.postDelayed(timeout, 30_000L)
                // Recomputes the drive from the latest snapshot and reschedules itself every 50
                // ms. It stops rescheduling once the token is stale or the player is hidden, and
                // releasePlayback also removes it.
                val pump = object : Runnable {
                    override fun run() {
                        if (token != generation || !visible) return
                        val current = snapshot
                        val drive = when (mode) {
                            EngineSoundPlaybackMode.DRIVE -> engineSoundDrive(
                                current,
                                Instant.now(),
                            )
                            EngineSoundPlaybackMode.PREVIEW -> engineSoundPreviewDrive(current)
                        }
                        // Converted to fractional epoch seconds; for example, 10 s plus
                        // 500,000,000 ns gives 10.5.
                        val speedUpdatedAt = current?.speedUpdatedAt
                            ?.let { it.epochSecond + (it.nano / 1e9) }
                        audio?.update(drive, speedUpdatedAt)
                        handler.postDelayed(this, 50L)
                    }
                }
                inputPump = pump
                handler.post(pump)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any other failure, from loading or from creating the audio, sets an error only
                // if this start is still current.
                if (token == generation) stop("音色无法播放，请在选择页重新选用后重试")
            }
        }
    }

    /**
     * Bumping generation first invalidates every pending callback; then the load job, pump,
     * timeout, audio and focus are released. Each step is null-guarded, so repeated calls only
     * bump the counter again.
     */
    private fun releasePlayback() {
        generation++
        loadJob?.cancel()
        loadJob = null
        inputPump?.let(handler::removeCallbacks)
        inputPump = null
        readyTimeout?.let(handler::removeCallbacks)
        readyTimeout = null
        audio?.close()
        audio = null
        diagnostics = null
        focus?.let(manager::abandonAudioFocusRequest)
        focus = null
    }

    /**
     * Logs a stop event only when leaving a non-OFF state, and a null message counts as success.
     * The error flow is written only when a message is given, so a plain stop keeps the previous
     * error.
     */
    fun stop(message: String? = null) {
        if (state.value != EngineSoundPlaybackState.OFF) {
            AnalyticsRuntime.trackEvent(
                "engine_sound_operation",
                mapOf(
                    "action" to "stop",
                    "result" to if (message == null) "success" else "failed",
                    "mode" to mode.name.lowercase(),
                ),
            )
        }
        releasePlayback()
        state.value = EngineSoundPlaybackState.OFF
        if (message != null) error.value = message
    }
}

/**
 * Preview takes speed only from DEMO snapshots, and only when it is finite and within 0..350 km/h;
 * anything else yields a stale drive at 0 km/h with no power or acceleration.
 */
internal fun engineSoundPreviewDrive(snapshot: ThemeDataSnapshot?): EngineSoundDrive {
    val speed = snapshot?.speedKilometersPerHour
    return if (snapshot?.presentationSource == PresentationSource.DEMO &&
        speed != null &&
        speed.isFinite() &&
        speed in 0.0..350.0
    ) {
        EngineSoundDrive(
            speedKph = speed,
            powerKw = snapshot.powerKilowatts,
            acceleration = snapshot.accelerationMetersPerSecondSquared,
            fresh = true,
        )
    } else {
        EngineSoundDrive(
            speedKph = 0.0,
            powerKw = null,
            acceleration = null,
            fresh = false,
        )
    }
}

/**
 * Decides whether the snapshot is fresh enough for the drive to count as live.
 */
internal fun engineSoundDrive(snapshot: ThemeDataSnapshot?, now: Instant): EngineSoundDrive {
    val data = snapshot ?: return EngineSoundDrive(
        speedKph = 0.0,
        powerKw = null,
        acceleration = null,
        fresh = false,
    )
    // Bluetooth speed must be at most 2 s old in gear D or R, and otherwise at most 5 s; for
    // example, in P a reading 3 s old is still fresh. Power uses the same window.
    val speedFreshness = if (data.gear in listOf("D", "R")) 2_000L else 5_000L
    val speed = data.speedKilometersPerHour
    val speedUpdatedAt = data.speedUpdatedAt
    // Bluetooth speed also needs the vehicle connected, GPS allows 5 s in any gear, and any other
    // source is never fresh. A timestamp later than now gives a negative age and fails the 0..
    // range.
    val speedFresh = when (data.speedSource) {
        ThemeSpeedSource.BLUETOOTH -> {
            data.vehicleBluetoothConnected &&
                speedUpdatedAt != null &&
                Duration.between(speedUpdatedAt, now).toMillis() in 0..speedFreshness
        }

        ThemeSpeedSource.GPS -> {
            speedUpdatedAt != null &&
                Duration.between(speedUpdatedAt, now).toMillis() in 0..5_000L
        }

        else -> false
    }
    val live = data.presentationSource == PresentationSource.LIVE &&
        speedFresh &&
        speed != null &&
        speed.isFinite() &&
        speed in 0.0..350.0
    val driveUpdatedAt = data.vehicleDriveUpdatedAt
    // Power is passed only for live Bluetooth speed whose vehicle drive data falls in the same
    // freshness window, so GPS never supplies power.
    val power = if (
        live &&
        data.speedSource == ThemeSpeedSource.BLUETOOTH &&
        driveUpdatedAt != null &&
        Duration.between(driveUpdatedAt, now).toMillis() in 0..speedFreshness
    ) {
        data.powerKilowatts
    } else {
        null
    }
    // Speed is passed even when stale, defaulting to 0 when missing, and acceleration is passed
    // unfiltered; fresh tells the consumer whether to trust them.
    return EngineSoundDrive(
        speedKph = speed ?: 0.0,
        powerKw = power,
        acceleration = data.accelerationMetersPerSecondSquared,
        fresh = live,
    )
}

@Composable
internal fun rememberEngineSoundAssets(appState: AppUiState): EngineSoundAssets {
    val context = LocalContext.current
    val environment = ApiServerSelection.environmentName(context)
    // Assets are keyed on the environment plus issuer, subject and VIN joined with |, so switching
    // account or vehicle creates a new EngineSoundAssets.
    val identity = listOf(
        appState.account.teslaIssuer,
        appState.account.teslaSubject,
        appState.account.selectedVin,
    ).joinToString("|")
    return remember(environment, identity) {
        EngineSoundAssets(context, environment, identity)
    }
}

/**
 * Reports whether the lifecycle is at least RESUMED, and hides the player when it drops below that
 * or the screen turns off.
 */
@Composable
internal fun rememberEngineSoundResumed(player: EngineSoundPlayback): Boolean {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val resumed = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(player, lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            // This only hides the player; regaining RESUMED sets the flag but does not restart
            // playback.
            if (!resumed.value) player.updateVisibility(false)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        resumed.value = false
                        player.updateVisibility(false)
                    }

                    // Audio becoming noisy, such as on headphone disconnect, stops playback
                    // without marking the player hidden.
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY -> player.stop()
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        lifecycle.addObserver(observer)
        // Disposal hides the player, so sound stops when this composable leaves composition or
        // when the player or lifecycle changes.
        onDispose {
            lifecycle.removeObserver(observer)
            context.unregisterReceiver(receiver)
            player.updateVisibility(false)
        }
    }
    return resumed.value
}

@Composable
internal fun rememberEngineSoundControl(
    appState: AppUiState,
    allowed: Boolean,
    openSelection: () -> Unit,
    pageVisible: Boolean = appState.routeStack.lastOrNull() is AppRoute.DashboardRun,
): EngineSoundControl {
    val context = LocalContext.current
    val assets = rememberEngineSoundAssets(appState)
    val scope = rememberCoroutineScope()
    // A new player is created whenever the assets change; the disposal in
    // rememberEngineSoundResumed hides the old one when its player key changes.
    val player = remember(assets) { EngineSoundPlayback(context, scope) }
    val state by player.state.collectAsState()
    val error by player.error.collectAsState()
    val resumed = rememberEngineSoundResumed(player)
    // Playback requires the allowed flag, a resumed lifecycle and the dashboard run route on top
    // of the stack.
    val visible = allowed && resumed && pageVisible
    // Runs after every successful composition, pushing the latest theme data and visibility; a
    // false visibility stops the player.
    SideEffect {
        player.update(appState.themeData, visible)
    }
    // Speed, vehicle and location data are subscribed only while visible and not OFF; the
    // subscription is closed and renewed whenever any key changes.
    DisposableEffect(player, visible, state) {
        val subscription = if (visible && state != EngineSoundPlaybackState.OFF) {
            DashboardThemeDataSubscriptions.coordinator.subscribe(
                setOf(
                    ThemeDataRequirement.SPEED,
                    ThemeDataRequirement.VEHICLE,
                    ThemeDataRequirement.LOCATION,
                ),
            )
        } else {
            null
        }
        onDispose {
            subscription?.close()
        }
    }
    return EngineSoundControl(
        state = state,
        error = error,
        start = {
            if (visible && player.state.value == EngineSoundPlaybackState.OFF) {
                if (assets.selected() == null) {
                    openSelection()
                } else {
                    player.start(assets)
                }
            }
        },
        stop = { player.stop() },
        reloadSelectedIfActive = { player.reloadSelectedIfActive(assets) },
    )
}
