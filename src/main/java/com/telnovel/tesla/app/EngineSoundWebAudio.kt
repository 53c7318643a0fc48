/*
 * Runs engine sound synthesis as JavaScript inside an invisible 1×1 WebView attached to the
 * hosting activity's decor view. Bundled assets and the sound bank payload are served from a fake
 * host by intercepting requests. update sends drive readings as JSON to the page's
 * MaodouSound.receive. The page replies through a JavaScript bridge whose messages reach onEvent
 * on the main thread, and load or renderer failures arrive as an error event. Construction must
 * happen on the main thread, and close tears everything down once.
 */
package com.telnovel.tesla.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject
import java.io.ByteArrayInputStream

/** Engine sound synthesis through WebAudio in a hidden, network-blocked WebView. */
internal class EngineSoundWebAudio(
    context: Context,
    bank: EngineSoundBank,
    private val onEvent: (JSONObject) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val payload = bank.payload.toString().toByteArray(Charsets.UTF_8)
    private val resources = listOf("index.html", "engine.js", "host.js").associateWith { name ->
        context.assets.open("engine-sound/$name").use { it.readBytes() }
    }
    /**
     * Walks the ContextWrapper chain from the given context to find an Activity, and construction
     * fails if there is none, because the WebView needs a window to attach to.
     */
    private val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>()
        .firstOrNull()
        ?: error("Sound playback requires an activity")
    private val parent = activity.window.decorView as ViewGroup
    private val webView = WebView(context)
    private var closed = false
    private var inputPending = false

    private inner class Bridge {
        @JavascriptInterface
        fun event(json: String) {
            // Oversized messages are dropped unparsed, posting moves delivery onto the main
            // thread, and the closed check discards events that arrive after close.
            if (json.length > 4096) return
            handler.post {
                if (!closed) runCatching { JSONObject(json) }.getOrNull()?.let(onEvent)
            }
        }
    }

    init {
        check(Looper.myLooper() == Looper.getMainLooper())
        webView.setBackgroundColor(0)
        // The view is fully transparent yet still attached, so the page runs and plays audio
        // without ever being seen.
        webView.alpha = 0f
        webView.tag = "maodou-engine-audio"
        webView.isFocusable = false
        webView.isClickable = false
        webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
        webView.settings.javaScriptEnabled = true
        // Lets the page start audio without a tap inside it.
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.settings.domStorageEnabled = false
        webView.settings.blockNetworkLoads = true
        webView.addJavascriptInterface(Bridge(), "MaodouAudio")
        webView.webViewClient = object : WebViewClient() {
            // Only the bundled assets and the payload are served; everything else is refused.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse {
                val url = request.url
                val path = url.path?.removePrefix("/")
                val data = if (
                    url.scheme == "https" &&
                    url.host == Host &&
                    request.method == "GET"
                ) {
                    when (path) {
                        "payload.json" -> payload
                        else -> resources[path]
                    }
                } else {
                    null
                }
                if (data == null) {
                    return WebResourceResponse(
                        "text/plain", "utf-8", 403, "Forbidden",
                        emptyMap(), ByteArrayInputStream(ByteArray(0)),
                    )
                }
                val type = when (path) {
                    "index.html" -> "text/html"
                    "payload.json" -> "application/json"
                    else -> "application/javascript"
                }
                return WebResourceResponse(
                    type, "utf-8", 200, "OK",
                    mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(data),
                )
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Only main-frame failures are reported, since the page cannot run without
                // index.html.
                if (request.isForMainFrame) failure()
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                failure()
                // Returning true marks the renderer crash as handled, so the app process is not
                // killed along with it.
                return true
            }

            // Every navigation away from the loaded page is blocked.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = true
        }
        parent.addView(webView, ViewGroup.LayoutParams(1, 1))
        webView.loadUrl("https://$Host/index.html")
    }

    private fun failure() {
        if (!closed) onEvent(JSONObject().put("type", "error"))
    }

    fun update(drive: EngineSoundDrive, speedTimeSeconds: Double?) {
        if (closed || inputPending) return
        // Speeds that are NaN, infinite or outside 0 to 350, such as 400, are sent as 0.
        val speed = drive.speedKph.takeIf { it.isFinite() && it in 0.0..350.0 } ?: 0.0
        val acceleration = drive.acceleration?.takeIf(Double::isFinite)
        val input = JSONObject()
            .put("speedKph", speed)
            .put("acceleration", acceleration ?: JSONObject.NULL)
            .put("fresh", drive.fresh)
            .put("speedTimeSeconds", speedTimeSeconds ?: JSONObject.NULL)
        // The flag clears only in the evaluation callback, so readings that arrive before the page
        // answers are skipped rather than queued.
        inputPending = true
        webView.evaluateJavascript("window.MaodouSound && window.MaodouSound.receive($input)") {
            inputPending = false
        }
    }

    fun close() {
        if (closed) return
        closed = true
        // Stopping the sound is requested before the view is destroyed, and any failure of that
        // call is ignored.
        runCatching {
            webView.evaluateJavascript("window.MaodouSound && window.MaodouSound.stop()", null)
        }
        webView.removeJavascriptInterface("MaodouAudio")
        parent.removeView(webView)
        runCatching { webView.stopLoading() }
        webView.destroy()
    }

    private companion object {
        /**
         * The .invalid top-level domain never resolves, so only the request interception can
         * answer this host.
         */
        const val Host = "maodou-engine.invalid"
    }
}
