/*
 * Keeps one live WebSocket feed of home-screen vehicle updates per VIN and session, and decodes
 * its battery, turn-signal, presentation and climate patches. start launches a loop that signs a
 * URL, opens a socket, forwards events parsed by HomeRealtimeProtocol and reconnects with stepped
 * backoff when the socket fails, closes or goes silent. Two volatile counters shared by the loop
 * and the listener callbacks let stop or a newer start silence older work; invalid authorization
 * is reported once and ends the loop.
 */
package com.telnovel.tesla.app

import android.os.SystemClock
import com.telnovel.tesla.model.BatteryStatus
import com.telnovel.tesla.network.BatteryJsonCodec
import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.network.SignedTeslaApiClient
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Re-wraps the message's battery object in an ok envelope so the shared battery codec can decode
 * it, returning null when the object is missing, decoding fails or the decoded VIN differs from
 * expectedVin ignoring case.
 */
internal fun decodeHomeBatteryStatus(
    message: JSONObject,
    expectedVin: String,
): BatteryStatus? {
    val battery = message.optJSONObject("battery") ?: return null
    val payload = JSONObject()
        .put("ok", true)
        .put("battery", battery)
        .toString()
    return when (val decoded = BatteryJsonCodec.decodeStatus(payload)) {
        is JsonDecodeResult.Failure -> null
        is JsonDecodeResult.Success ->
            decoded.value.takeIf { it.vin.equals(expectedVin, ignoreCase = true) }
    }
}

internal fun decodeHomeSignalPatch(patch: JSONObject?): Map<String, Boolean?> {
    val decoded = linkedMapOf<String, Boolean?>()
    // Only keys present in the patch are returned: a JSON null becomes a stored null, a boolean is
    // kept and any other type is dropped, so {"leftTurnSignalActive": true,
    // "rightTurnSignalActive": "on"} yields just left = true.
    listOf("leftTurnSignalActive", "rightTurnSignalActive").forEach { field ->
        if (patch?.has(field) == true) {
            val value = patch.opt(field)
            if (value == JSONObject.NULL || value is Boolean) {
                decoded[field] = value as? Boolean
            }
        }
    }
    return decoded
}

internal fun decodeHomeVehiclePresentationPatch(patch: JSONObject?): Map<String, Any?> {
    val decoded = linkedMapOf<String, Any?>()
    // Booleans pass through and the numbers 0 and 1 become false and true; other numbers, strings
    // and nulls are left out, so here a null field looks the same as an absent one.
    VehicleRealtimePresentationFields.forEach { field ->
        when (val value = patch?.opt(field)) {
            is Boolean -> decoded[field] = value
            is Number -> when (value.toDouble()) {
                0.0 -> decoded[field] = false
                1.0 -> decoded[field] = true
            }
        }
    }
    // Temperatures are kept only when numeric and finite, as Double.
    VehicleRealtimeClimateTemperatureFields.forEach { field ->
        val temperature = (patch?.opt(field) as? Number)
            ?.toDouble()
            ?.takeIf { it.isFinite() }
        if (temperature != null) {
            decoded[field] = temperature
        }
    }
    return decoded
}

/**
 * The attempt is clamped to 0..5, so attempt 3 waits 10 s, a negative attempt waits 1 s and
 * attempt 9 waits 30 s.
 */
internal fun homeRealtimeReconnectDelayMilliseconds(attempt: Int): Long =
    listOf(1_000L, 2_000L, 5_000L, 10_000L, 20_000L, 30_000L)[attempt.coerceIn(0, 5)]

internal class TeslaHomeRealtime(
    private val client: SignedTeslaApiClient,
    private val scope: CoroutineScope,
    private val onEvent: (HomeRealtimeEvent, String, HomeControlOwner?) -> Unit,
    private val onReadyChanged: (Boolean) -> Unit
) {
    /**
     * Pings keep the transport alive but do not reach onMessage, so only real messages refresh
     * lastMessageAt against the staleness limit.
     */
    private val http = OkHttpClient.Builder().pingInterval(25, TimeUnit.SECONDS).build()
    private var connectionJob: Job? = null
    private var currentVin: String? = null
    private var currentSessionGeneration: String? = null
    private var currentBatteryOwner: HomeControlOwner? = null
    /**
     * Incremented by each start and stop; the loop and its callbacks compare it with the token
     * captured at launch and quit once it differs.
     */
    @Volatile
    private var generation = 0
    // Bumped whenever a socket is replaced so callbacks from older sockets are ignored.
    @Volatile
    private var socketGeneration = 0

    fun start(vin: String, sessionGeneration: String, batteryOwner: HomeControlOwner?) {
        // The same VIN, session and owner with a running job is a no-op, so repeated calls do not
        // tear down a working socket.
        if (currentVin == vin && currentSessionGeneration == sessionGeneration &&
            currentBatteryOwner == batteryOwner && connectionJob?.isActive == true
        ) return
        stop()
        currentVin = vin
        currentSessionGeneration = sessionGeneration
        currentBatteryOwner = batteryOwner
        val token = ++generation
        connectionJob = scope.launch {
            var attempt = 0
            while (isActive && token == generation) {
                socketGeneration++
                val socketToken = socketGeneration
                val disconnected = CompletableDeferred<Boolean>()
                // Each connection gets a fresh protocol and a staleness clock starting now, so no
                // parser state or silence carries over from the previous socket.
                val protocol = HomeRealtimeProtocol(vin)
                val lastMessageAt = AtomicLong(SystemClock.elapsedRealtime())
                // A failure to sign the URL or to open the socket leaves socket null, which goes
                // straight to backoff.
                val signedUrl = runCatching { client.buildRealtimeWebSocketUrl(vin, APP_SIGNING_SECRET) }.getOrNull()
                val socket = signedUrl?.let { url ->
                    runCatching {
                        http.newWebSocket(
                            Request.Builder().url(url).build(),
                            object : WebSocketListener() {
                                override fun onMessage(webSocket: WebSocket, text: String) {
                                    // Messages arriving after this socket was superseded or
                                    // already marked disconnected are dropped before they touch
                                    // the clock.
                                    if (token != generation || socketToken != socketGeneration ||
                                        disconnected.isCompleted
                                    ) return
                                    lastMessageAt.set(SystemClock.elapsedRealtime())
                                    runCatching { protocol.consume(text) }
                                        .onSuccess { events ->
                                            scope.launch {
                                                if (token != generation || socketToken != socketGeneration ||
                                                    disconnected.isCompleted
                                                ) return@launch
                                                events.forEach { event ->
                                                    if (event == HomeRealtimeEvent.Ready) {
                                                        // Ready restarts the backoff sequence from 1 s.
                                                        attempt = 0
                                                        onReadyChanged(true)
                                                    }
                                                    // AuthorizationInvalid is not forwarded here;
                                                    // completing with true makes the supervising loop
                                                    // report it once and stop reconnecting.
                                                    if (event == HomeRealtimeEvent.AuthorizationInvalid) {
                                                        disconnected.complete(true)
                                                    } else {
                                                        onEvent(event, sessionGeneration, batteryOwner)
                                                    }
                                                }
                                            }
                                        }
                                        .onFailure {
                                            // A message the protocol cannot parse abandons this
                                            // socket and leads to an ordinary reconnect.
                                            webSocket.cancel()
                                            disconnected.complete(false)
                                        }
                                }

                                override fun onFailure(
                                    webSocket: WebSocket,
                                    t: Throwable,
                                    response: Response?
                                ) {
                                    if (token == generation && socketToken == socketGeneration) {
                                        // Only a 401 or 403 handshake response counts as invalid
                                        // authorization; a null response or any other code means
                                        // retry.
                                        disconnected.complete(response?.code in setOf(401, 403))
                                    }
                                }

                                // Close code 4401 signals invalid authorization.
                                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                                    if (token == generation && socketToken == socketGeneration) {
                                        // Echoing the close code completes the closing handshake
                                        // before the socket is given up.
                                        webSocket.close(code, reason)
                                        disconnected.complete(code == 4401)
                                    }
                                }

                                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                                    if (token == generation && socketToken == socketGeneration) {
                                        disconnected.complete(code == 4401)
                                    }
                                }
                            }
                        )
                    }.getOrNull()
                }
                if (socket == null) {
                    delay(homeRealtimeReconnectDelayMilliseconds(attempt))
                    attempt = (attempt + 1).coerceAtMost(5)
                    continue
                }
                try {
                    while (isActive && !disconnected.isCompleted) {
                        // Waits up to 15 s at a time and treats 60 s without a message as a dead
                        // socket, so a stalled link is noticed after 60 to 75 s.
                        withTimeoutOrNull(STALE_CHECK_INTERVAL_MS) { disconnected.await() }
                        if (!disconnected.isCompleted &&
                            SystemClock.elapsedRealtime() - lastMessageAt.get() > STALE_TRANSPORT_MS
                        ) {
                            disconnected.complete(false)
                        }
                    }
                    // A cancelled loop does not await the result and treats the ending as an
                    // ordinary disconnect.
                    val authorizationInvalid = if (isActive) disconnected.await() else false
                    // A superseded loop reports nothing; the current one reports not ready and, on
                    // invalid authorization, forwards that event and exits without reconnecting.
                    if (token == generation) {
                        onReadyChanged(false)
                        if (authorizationInvalid) {
                            onEvent(HomeRealtimeEvent.AuthorizationInvalid, sessionGeneration, batteryOwner)
                            return@launch
                        }
                    }
                } finally {
                    // Advancing the socket generation, unless a newer socket already did, silences
                    // late callbacks from this socket before it is cancelled.
                    if (socketToken == socketGeneration) socketGeneration++
                    socket.cancel()
                }
                delay(homeRealtimeReconnectDelayMilliseconds(attempt))
                attempt = (attempt + 1).coerceAtMost(5)
            }
        }
    }

    fun stop() {
        // Bumping both counters makes a running loop and its listener ignore further work even
        // before cancellation lands; clearing the identity lets the next start reconnect, and
        // not-ready is reported even when nothing was connected.
        generation++
        socketGeneration++
        currentVin = null
        currentSessionGeneration = null
        currentBatteryOwner = null
        connectionJob?.cancel()
        connectionJob = null
        onReadyChanged(false)
    }

    companion object {
        internal val APP_SIGNING_SECRET = listOf(
            "YOUR_APP",
            "_SIGNING",
            "_SECRET"
        ).joinToString("")
        private const val STALE_CHECK_INTERVAL_MS = 15_000L
        private const val STALE_TRANSPORT_MS = 60_000L
    }
}
