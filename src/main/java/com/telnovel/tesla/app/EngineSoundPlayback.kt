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

/**
 * Plays one engine sound bank at a time. Each load takes a token from generation, and every async
 * callback drops out once generation has moved on.
 */
class EngineSoundPlayback(
    private val context: Context,
    private val scope: CoroutineScope,
    private val mode: EngineSoundPlaybackMode = EngineSoundPlaybackMode.DRIVE,
) {
    private val manager = context.applicationContext.getSystemService(AudioManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    val state = MutableStateFlow(EngineSoundPlaybackState.OFF)
    val error = MutableStateFlow<String?>(null)

    @Volatile
    private var snapshot: ThemeDataSnapshot? = null
    private var audio: EngineSoundWebAudio? = null
    internal var diagnostics: JSONObject? = null
        private set
    private var focus: AudioFocusRequest? = null
    private var loadJob: Job? = null
    private var inputPump: Runnable? = null
    private var readyTimeout: Runnable? = null
    private var generation = 0
    private var visible = false

    fun update(snapshot: ThemeDataSnapshot, visible: Boolean) {
        this.snapshot = snapshot
        updateVisibility(visible)
    }

    fun updateVisibility(visible: Boolean) {
        this.visible = visible
        // Hiding stops playback, but showing again never restarts it.
        if (!visible) stop()
    }

    fun start(assets: EngineSoundAssets) {
        check(mode == EngineSoundPlaybackMode.DRIVE)
        startLoading(replace = false) { assets.loadSelected() }
    }

    fun reloadSelectedIfActive(assets: EngineSoundAssets) {
        check(mode == EngineSoundPlaybackMode.DRIVE)
        if (visible && state.value != EngineSoundPlaybackState.OFF) startLoading(replace = true) { assets.loadSelected() }
    }

    fun preview(assets: EngineSoundAssets, sound: EngineSoundDescriptor) {
        check(mode == EngineSoundPlaybackMode.PREVIEW)
        startLoading(replace = false) { assets.loadForPreview(sound) }
    }

    private fun startLoading(replace: Boolean, load: suspend () -> EngineSoundBank) {
        // Only a replace may interrupt a running sound. Otherwise a start is ignored unless the
        // player is OFF and visible.
        if (!visible || !replace && state.value != EngineSoundPlaybackState.OFF) return
        if (replace) releasePlayback()
        AnalyticsRuntime.trackEvent(
            "engine_sound_operation",
            mapOf(
                "action" to "start",
                "mode" to mode.name.lowercase(),
            ),
        )
        val token = ++generation
        error.value = null
        state.value = EngineSoundPlaybackState.LOADING
        loadJob = scope.launch {
            try {
                val bank = load()
                // load() may outlast a stop or a newer start, so both conditions are checked again
                // after it returns.
                if (!visible || token != generation) return@launch
                val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener({ change ->
                        if (change != AudioManager.AUDIOFOCUS_GAIN && token == generation) {
                            stop()
                        }
                    }, handler)
                    .build()
                // Stored before the request so that stop() abandons it even when focus is denied.
                focus = request
                if (manager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    stop("音频正在被其他应用使用")
                    return@launch
                }
                // If it was stopped or hidden meanwhile, stop() here gives back the focus that was
                // just granted.
                if (!visible || token != generation) {
                    stop()
                    return@launch
                }
                diagnostics = null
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
                // Stops only if "ready" has not arrived within 30 seconds.
                val timeout = Runnable {
                    if (token == generation && state.value == EngineSoundPlaybackState.LOADING) {
                        stop("声音加载超时，请重新开启")
                    }
                }.also { readyTimeout = it }
                handler.postDelayed(timeout, 30_000L)
                // Feeds the audio every 50 ms until a release bumps generation or the view hides.
                // It reads the latest volatile snapshot each time.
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
                        // Converted to fractional epoch seconds, e.g. 100 s + 500000000 ns becomes
                        // 100.5.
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
                if (token == generation) stop("音色无法播放，请在选择页重新选用后重试")
            }
        }
    }

    private fun releasePlayback() {
        // Bumped first, so any handler callback still queued sees a stale token.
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

    fun stop(message: String? = null) {
        // Logged only on a real transition, so repeated stop() calls are not counted twice.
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
        // A plain stop() keeps any earlier message. Only startLoading clears it.
        if (message != null) error.value = message
    }
}
