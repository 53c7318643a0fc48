/*
 * Drives one WebView-hosted dashboard: it opens a message channel to the loaded page, waits for
 * the page's ready message, then streams encoded snapshots to it through evaluateJavascript.
 * pageStarted and resetSession create a new session id and bump the generation, which resets
 * WebV2Resources and drops any payload still being built for the old session. update, resize and
 * the ready handler set pending and call schedule, whose single flush coroutine sends at most one
 * payload per 50 ms and encodes on a one-thread dispatcher. Once failed or disposed, most entry
 * points return early.
 */
package com.telnovel.tesla.app

import android.net.Uri
import android.os.SystemClock
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebView
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Installs a dashboard message handler that forwards contract version 2 "ready"
 * and "mapViewport" messages over the received message port, queuing up to four
 * "ready" messages until the port arrives.
 */
internal const val WebV2PortBootstrap = """
(function(){
  var port=null,queue=[];
  window.webkit=window.webkit||{};
  window.webkit.messageHandlers=window.webkit.messageHandlers||{};
  window.webkit.messageHandlers.dashboard={postMessage:function(value){
    if(!value||value.contractVersion!==2||(value.action!=='ready'&&value.action!=='mapViewport'))return;
    var encoded=JSON.stringify(value);
    if(port)port.postMessage(encoded);else if(value.action==='ready'&&queue.length<4)queue.push(encoded);
  }};
  window.addEventListener('message',function(event){
    if(event.data!=='speedmeter-web-v2-channel'||!event.ports||event.ports.length!==1)return;
    if(port)port.close();port=event.ports[0];
    queue.forEach(function(value){port.postMessage(value);});queue=[];
  });
})();
"""

/**
 * onMapViewport gets null with a retain flag whenever the map layout is invalidated;
 * onDocumentReady follows the ready state; onFailure receives the failure message once.
 */
class WebV2Runtime(
    private val webView: WebView,
    private val resources: WebV2Resources,
    private val scope: CoroutineScope,
    private val dashboards: () -> List<WebV2Dashboard>,
    private val mapMode: WebV2MapMode,
    private val onMapViewport: (WebV2SessionMapViewport?, Boolean) -> Unit,
    private val onDocumentReady: (Boolean) -> Unit,
    private val onFailure: (String) -> Unit
) {
    private data class Pending(val snapshot: ThemeDataSnapshot, val speedUnit: SpeedUnitPreference)
    /**
     * Limited to one so payload encodings never run in parallel.
     */
    private val encodingDispatcher = Dispatchers.Default.limitedParallelism(1)
    private var ready = false
    private var failed = false
    private var disposed = false
    private var visible = false
    /**
     * generation and session change on every reset; the flush loop compares both after encoding to
     * discard payloads built for an older session.
     */
    private var generation = 0L
    private var sequence = 0L
    /**
     * mapEpoch rises on each layout invalidation and mapSequence restarts at -1; both go to
     * decodeWebV2MapUpdate, and mapSequence then takes each accepted update's sequence.
     */
    private var mapEpoch = 0L
    private var mapSequence = -1L
    private var nextAt = 0L
    /**
     * pending is the snapshot still to send; latest is the last one requested, resent after ready
     * or resize.
     */
    private var pending: Pending? = null
    private var latest: Pending? = null
    private var identity: WebV2SessionIdentity? = null
    private var session = UUID.randomUUID().toString()
    private var timeout: Job? = null
    private var flush: Job? = null
    private var ports: Array<WebMessagePort>? = null
    private var viewportWidth = 0f
    private var viewportHeight = 0f
    var rendererAvailable = true
        private set

    /**
     * A new page load clears readiness, starts a new session, closes the old channel and arms the
     * load timeout.
     */
    fun pageStarted() {
        if (disposed || failed) return
        ready = false
        onDocumentReady(false)
        resetSession()
        closePorts()
        armTimeout()
    }

    /**
     * Sets up a channel only once per page, and only on the bundle's entry page.
     */
    fun pageFinished() {
        if (disposed || failed || ports != null ||
            webView.url != "https://maodou-dashboard.local/bundle/index.html") return
        val channel = webView.createWebMessageChannel()
        ports = channel
        channel[0].setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
            override fun onMessage(port: WebMessagePort, message: WebMessage?) {
                // Only messages on the current channel's own port, while the entry page is loaded,
                // are handled.
                if (disposed || failed || ports?.firstOrNull() != port ||
                    webView.url != "https://maodou-dashboard.local/bundle/index.html" ||
                    message == null) {
                    return
                }
                // Oversized messages are ignored.
                val text = message.data?.takeIf { it.length <= 4096 } ?: return
                val envelope = runCatching { JSONObject(text) }.getOrNull() ?: return
                // opt returns the parsed value, so only the integer 2 passes; "2" as a string or
                // 2.0 fails.
                if (envelope.opt("contractVersion") != 2) return
                // The first ready after a page start resets the session, tells the page whether it
                // is visible, and queues the latest snapshot; later ready messages are ignored.
                if (envelope.optString("action") == "ready" && !ready) {
                    ready = true
                    timeout?.cancel()
                    resetSession()
                    publishVisibility(visible)
                    onDocumentReady(true)
                    pending = latest
                    schedule()
                } else if (envelope.optString("action") == "mapViewport" && mapMode.supported &&
                    ready && visible && webView.isAttachedToWindow &&
                    envelope.optString("hostSessionID") == session) {
                    // Viewport updates count only while ready, visible, attached and tagged with
                    // the current hostSessionID; a payload decodeWebV2MapUpdate rejects is
                    // dropped.
                    val update = envelope.optJSONObject("payload")?.let { decodeWebV2MapUpdate(
                        it, mapEpoch, mapSequence, viewportWidth, viewportHeight) }
                        ?: return
                    mapSequence = update.sequence
                    identity?.let { sessionIdentity -> onMapViewport(update.viewport?.let {
                        WebV2SessionMapViewport(sessionIdentity, it) }, false) }
                }
            }
        })
        // Passes the page's end of the channel under the name the bootstrap script listens for,
        // restricted to the dashboard's origin.
        webView.postWebMessage(WebMessage("speedmeter-web-v2-channel", arrayOf(channel[1])),
            Uri.parse("https://maodou-dashboard.local"))
    }

    fun resize(width: Int, height: Int, density: Float) {
        if (disposed || failed) return
        // Sizes are kept in density-independent units, e.g. 1080 px at density 2.625 becomes about
        // 411.4.
        val nextWidth = width / density
        val nextHeight = height / density
        // An unchanged size does nothing; a change invalidates the map layout and resends the
        // latest snapshot.
        if (viewportWidth == nextWidth && viewportHeight == nextHeight) return
        viewportWidth = nextWidth
        viewportHeight = nextHeight
        invalidateMapLayout()
        pending = latest
        schedule()
    }

    fun update(
        snapshot: ThemeDataSnapshot,
        speedUnit: SpeedUnitPreference,
        identityKey: String,
        active: Boolean,
        retainMapForFold: Boolean = false
    ) {
        if (disposed || failed) return
        // An inactive update pauses the dashboard instead.
        if (!active) return pauseDashboard(retainMapForFold)
        val nextIdentity = webV2SessionIdentity(snapshot, identityKey)
        val next = Pending(snapshot, speedUnit)
        val shouldResume = !visible
        val dashboardChanged = identity != nextIdentity
        // A visible dashboard with the same identity and an equal snapshot and unit is a no-op,
        // relying on Pending's data-class equality.
        if (visible && !dashboardChanged && latest == next) return
        if (shouldResume) {
            visible = true
            webView.onResume()
        }
        // Resuming or switching dashboards starts a new session, so nothing from the earlier one
        // carries over.
        if (shouldResume || dashboardChanged) {
            identity = nextIdentity
            resetSession()
        }
        latest = next
        this.pending = next
        // A page that is already ready is told it is visible; otherwise the load timeout restarts.
        if (shouldResume) if (ready) publishVisibility(true) else armTimeout()
        schedule()
    }

    fun pauseDashboard(retainMapForFold: Boolean = false) {
        if (!visible) return
        visible = false
        // latest is cleared so a later ready or resize doesn't resend a snapshot from before the
        // pause.
        latest = null
        timeout?.cancel()
        // Page and WebView calls are skipped once the renderer is gone.
        if (ready && rendererAvailable) publishVisibility(false)
        resetSession(retainMapForFold)
        if (rendererAvailable) webView.onPause()
    }

    private fun armTimeout() {
        timeout?.cancel()
        if (!visible) return
        timeout = scope.launch {
            // Eight seconds without a ready message while visible fails the dashboard.
            delay(8_000)
            if (!ready && visible && !disposed) fail("Web 主题加载超时")
        }
    }

    private fun resetSession(retainMapForFold: Boolean = false) {
        // The new generation invalidates any payload the flush loop is encoding; the new session
        // id also resets the image cache.
        generation += 1
        invalidateMapLayout(retainMapForFold)
        sequence = 0L
        nextAt = 0L
        session = UUID.randomUUID().toString()
        pending = null
        flush?.cancel()
        flush = null
        resources.reset(session)
        // A ready page receives the new session id through __speedmeterReset when the page defines
        // it.
        if (ready && rendererAvailable) {
            webView.evaluateJavascript("window.__speedmeterReset?.(${JSONObject.quote(session)})", null)
        }
    }

    private fun publishVisibility(active: Boolean) {
        webView.evaluateJavascript(
            "window.__speedmeterSetVisible?.($active);window.onVisibilityChanged?.($active)",
            null
        )
    }

    private fun invalidateMapLayout(retainForFold: Boolean = false) {
        mapEpoch += 1
        mapSequence = -1L
        onMapViewport(null, retainForFold)
    }

    /**
     * Starts the flush loop unless one is running; a running loop picks up pending on its next
     * turn.
     */
    private fun schedule() {
        if (disposed || !ready || !visible || pending == null) return
        if (flush?.isActive == true) return
        flush = scope.launch {
            try {
                // e.g. a send whose encoding began at t=1000 sets nextAt to 1050, so a turn at
                // 1020 waits 30 ms, while one at 1070 doesn't wait.
                while (ready && visible && !disposed) {
                    // Sends are spaced at least 50 ms apart.
                    delay((nextAt - SystemClock.uptimeMillis()).coerceAtLeast(0L))
                    val next = pending ?: break
                    // pending is taken before encoding, so a snapshot arriving meanwhile is sent
                    // on the next turn and intermediate ones are replaced, not queued.
                    pending = null
                    val renderTime = SystemClock.uptimeMillis()
                    // Captured before encoding to detect a reset that happens while encoding runs.
                    val generation = generation
                    val session = session
                    val locale = webView.resources.configuration.locales[0] ?: Locale.getDefault()
                    val payload = withContext(encodingDispatcher) { resources.payload(
                        next.snapshot, session, next.speedUnit, locale) }
                    // Payloads from before a reset, or finished after a pause or dispose, are
                    // dropped; sequence counts only payloads actually sent in this session.
                    if (generation == this@WebV2Runtime.generation && session == this@WebV2Runtime.session &&
                        ready && visible && !disposed) {
                        sequence += 1L
                        payload.put("sequence", sequence)
                            .put("snapshotRevision", sequence)
                            .put("navigationSessionID", session)
                            .put("routeRevision", this@WebV2Runtime.generation)
                            .put("locale", locale.toLanguageTag())
                            .put("labels", webV2Labels(locale))
                            .put("nativeMap", JSONObject()
                                .put("supported", mapMode.supported)
                                .put("epoch", mapEpoch)
                                .put("presentation", mapMode.presentation))
                            .put("actions", JSONArray())
                            .put("dashboards", JSONArray(dashboards().map { JSONObject()
                                .put("id", it.id).put("name", it.name) }))
                        webView.evaluateJavascript("window.__speedmeterReceive?.($payload)", null)
                    }
                    // nextAt is set even when the payload was dropped.
                    nextAt = renderTime + 50L
                }
            } finally {
                // Clears flush only if it still refers to this job, since a reset may already have
                // started a new loop.
                if (currentCoroutineContext()[Job] == flush) flush = null
            }
        }
    }

    fun fail(message: String) {
        if (disposed || failed) return
        // ready is cleared only after pauseDashboard, so the pause can still tell a ready page it
        // is hidden.
        failed = true
        pauseDashboard()
        ready = false
        onDocumentReady(false)
        timeout?.cancel()
        closePorts()
        onFailure(message)
    }

    fun rendererGone() {
        // rendererAvailable is cleared first so fail's pause skips WebView calls on the dead
        // renderer.
        rendererAvailable = false
        fail("Web 主题渲染进程已退出")
    }

    fun dispose() {
        if (disposed) return
        // Pauses before disposed is set, then bumps generation so a running flush discards its
        // result.
        pauseDashboard()
        disposed = true
        generation += 1
        latest = null
        pending = null
        flush?.cancel()
        timeout?.cancel()
        // A fresh random id matches no caller's session and drops the cached images.
        resources.reset(UUID.randomUUID().toString())
        closePorts()
    }

    private fun closePorts() {
        // Close errors are ignored so every port gets its close attempt.
        ports?.forEach { runCatching { it.close() } }
        ports = null
    }
}
