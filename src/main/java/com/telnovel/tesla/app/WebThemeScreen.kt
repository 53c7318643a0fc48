/*
 * Shows a dashboard theme that ships as a local web package inside a Compose-hosted WebView and
 * feeds it live data. WebDashboardTheme asks the repository for the theme's entry file and starts
 * an install when it is missing. Once the entry exists, it builds a restricted WebView, loads the
 * theme URL, and pushes snapshots and visibility through WebThemeRuntime after the client reports
 * the page loaded. injectThemeDataBridge rewrites entry HTML so a frozen SpeedMeterData
 * publish/subscribe object exists before theme scripts run. Leaving composition hides, blanks and
 * destroys the WebView.
 */
package com.telnovel.tesla.app

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouWebFonts
import java.io.ByteArrayInputStream
import java.net.URLConnection
import java.nio.charset.StandardCharsets

/**
 * Host for every URL built by localThemeUrl, so pages load under an https origin instead of a file
 * URL.
 */
private const val LocalThemeHost = "appassets.androidplatform.net"

/**
 * Marks the page as a settings preview and keeps a single style element, reused by id, whose speed
 * font size is recomputed on each resize. For a 390x844 window, scale is 390/430, base is 160, and
 * 145.1*0.82 rounds to 119px; min() stops larger screens from exceeding base. Re-running on
 * DOMContentLoaded covers a head that did not exist yet.
 */
const val ThemeSettingsPreviewScript = """
(function(){
  window.__musicWaveSettingsPreview=true;
  window.__settingsThemePreview=true;
  document.documentElement.classList.add('settings-preview');
  function apply(){
    if(!document.head)return;
    var el=document.getElementById('_oc_settings_preview_style');
    if(!el){el=document.createElement('style');el.id='_oc_settings_preview_style';document.head.appendChild(el);}
    var shortSide=Math.min(window.innerWidth,window.innerHeight);
    var scale=shortSide/430;
    var base=window.innerWidth>window.innerHeight?170:160;
    var fontSize=Math.round(Math.min(base*scale,base)*0.82);
    el.textContent='html.settings-preview #hud::before{content:""!important;display:block!important;position:absolute!important;width:190px!important;height:150px!important;border-radius:999px!important;background:rgba(0,0,0,0.62)!important;filter:blur(30px)!important;z-index:-1!important;}html.settings-preview #speed{text-shadow:0 2px 22px rgba(0,0,0,0.45)!important;font-variant-numeric:tabular-nums!important;font-feature-settings:"tnum" 1,"pnum" 0!important;font-weight:760!important;letter-spacing:0!important;font-size:'+fontSize+'px!important;}';
  }
  apply();
  document.addEventListener('DOMContentLoaded',apply,{once:true});
  window.addEventListener('resize',apply);
})();
"""

@Composable
fun WebDashboardTheme(
    theme: DashboardTheme,
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    active: Boolean,
    modifier: Modifier = Modifier,
    previewAppearance: Boolean = false
) {
    val context = LocalContext.current
    // Keyed on the application context so recompositions reuse the same repository.
    val repository = remember(context.applicationContext) {
        WebThemePackageRuntime.repository(context.applicationContext)
    }
    val statuses by repository.statuses.collectAsState()
    // Recomputed whenever statuses change, so a finished install turns a null entry into a real
    // file and the WebView gets built.
    val entry = remember(theme, statuses) { repository.entryPoint(theme) }
    val entryPath = entry?.absolutePath
    val loaded = remember(theme.id, entryPath) { mutableStateOf(false) }
    val failure = remember(theme.id, entryPath) { mutableStateOf<String?>(null) }
    val webViewRef = remember(theme.id, entryPath) { mutableStateOf<WebView?>(null) }
    val runtimeRef = remember(theme.id, entryPath) { mutableStateOf<WebThemeRuntime?>(null) }

    // Only themes with a web package descriptor are installed; any other theme without an entry
    // just stays on the unavailable panel.
    LaunchedEffect(theme, entry) {
        if (entry == null && theme.webPackageDescriptorOrNull() != null) {
            repository.install(theme)
        }
    }

    // Returns before any WebView exists, so the effects below never run without an entry.
    if (entry == null) {
        WebThemeUnavailable(theme.displayName, "主题包尚未完成校验或安装", modifier)
        return
    }

    Box(modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    setBackgroundColor(android.graphics.Color.BLACK)
                    setVerticalScrollBarEnabled(false)
                    setHorizontalScrollBarEnabled(false)
                    setLongClickable(false)
                    setClickable(false); setFocusable(false)
                    overScrollMode = View.OVER_SCROLL_NEVER
                    // JavaScript is needed for the theme and the bridge. File and content access,
                    // caching and cookies are all turned off.
                    settings.javaScriptEnabled = true
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    settings.setSupportMultipleWindows(false)
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.databaseEnabled = false
                    settings.domStorageEnabled = true
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.safeBrowsingEnabled = true
                    CookieManager.getInstance().setAcceptCookie(false)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                    // One runtime per WebView, stored so the publish and visibility effects can
                    // reach it.
                    val runtime = WebThemeRuntime(this)
                    runtimeRef.value = runtime
                    // onStarted clears the loaded and failure flags and installs the bridge.
                    // onLoaded installs it again before setting loaded, so publishing is gated on
                    // a finished page.
                    webViewClient = LocalWebThemeClient(
                        themeId = theme.id,
                        packageRoot = entry.parentFile,
                        previewAppearance = previewAppearance,
                        fontScript = MaodouWebFonts.dashboardScript(context),
                        onStarted = {
                            loaded.value = false
                            failure.value = null
                            runtime.installBridge()
                        },
                        onLoaded = {
                            runtime.installBridge()
                            loaded.value = true
                        },
                        onFailure = { message -> loaded.value = false; failure.value = message }
                    )
                    // update reloads only when the WebView has no URL, so recompositions do not
                    // restart the page.
                    loadUrl(localThemeUrl(theme.id))
                    webViewRef.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { webView -> if (webView.url == null) webView.loadUrl(localThemeUrl(theme.id)) }
        )
        // Drawn after the AndroidView, so the failure panel covers the WebView.
        if (failure.value != null) WebThemeUnavailable(theme.displayName, failure.value ?: "主题渲染失败", Modifier.fillMaxSize())
    }

    // Re-publishes after a load and on every change to snapshot, unit or preview mode. The colour
    // string passed depends on previewAppearance.
    LaunchedEffect(runtimeRef.value, loaded.value, snapshot, speedUnit, previewAppearance) {
        if (loaded.value) {
            runtimeRef.value?.publish(snapshot, speedUnit, if (previewAppearance) "#65E8FF" else "#3E66FF", "instant")
        }
    }
    // Visibility follows active only once the page has loaded.
    LaunchedEffect(runtimeRef.value, loaded.value, active) {
        if (loaded.value) runtimeRef.value?.setVisible(active)
    }
    val runtimeToHide = runtimeRef.value
    val webViewToRelease = webViewRef.value
    // Keyed on the current WebView and runtime, so replacing either disposes the old pair. The
    // page is hidden first, then loading stops, it is blanked and the view is destroyed.
    DisposableEffect(webViewToRelease, runtimeToHide) {
        onDispose {
            runtimeToHide?.setVisible(false)
            webViewToRelease?.let { webView ->
                webView.stopLoading()
                webView.loadUrl("about:blank")
                webView.clearHistory()
                webView.removeAllViews()
                webView.destroy()
            }
        }
    }
}

@Composable
private fun WebThemeUnavailable(name: String, reason: String, modifier: Modifier = Modifier) {
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        MaodouText(name + "\n" + reason, color = Color.White, fontSize = 15.sp)
    }
}

fun localThemeUrl(themeId: String): String = "https://$LocalThemeHost/theme/$themeId/index.html"

fun injectThemeDataBridge(
    html: ByteArray,
    previewAppearance: Boolean = false,
    fontScript: String = ""
): ByteArray {
    val source = html.toString(StandardCharsets.UTF_8)
    // One script tag holds the font script, then the optional preview script, then the bridge. The
    // bridge returns early if SpeedMeterData already exists. publish ignores snapshots whose
    // schemaVersion is not 1, deep-copies through JSON and deep-freezes the copy. It then iterates
    // over a copy of the listeners, skipping any removed mid-delivery, and finally calls
    // window.onThemeData. subscribe delivers the current snapshot immediately, and errors thrown
    // by listeners are logged rather than propagated.
    val injected = buildString {
        append("<script>")
        append(fontScript)
        if (previewAppearance) append(ThemeSettingsPreviewScript)
        append(
            """
(function(root){
  'use strict';
  if(root.SpeedMeterData)return;
  var current=null;
  var listeners=new Set();
  function freeze(value){
    if(value&&typeof value==='object'&&!Object.isFrozen(value)){
      Object.keys(value).forEach(function(key){freeze(value[key]);});
      Object.freeze(value);
    }
    return value;
  }
  function deliver(listener,value){
    try{listener(value);}catch(error){if(root.console)root.console.error('Theme data listener failed',error);}
  }
  root.SpeedMeterData=Object.freeze({
    getSnapshot:function(){return current;},
    subscribe:function(listener){
      if(typeof listener!=='function')throw new TypeError('A theme data listener is required');
      listeners.add(listener);
      if(current)deliver(listener,current);
      return function(){listeners.delete(listener);};
    },
    publish:function(snapshot){
      if(!snapshot||snapshot.schemaVersion!==1)return;
      current=freeze(JSON.parse(JSON.stringify(snapshot)));
      Array.from(listeners).forEach(function(listener){if(listeners.has(listener))deliver(listener,current);});
      if(typeof root.onThemeData==='function')deliver(root.onThemeData,current);
    }
  });
})(window);
</script>"""
        )
    }
    // The regex requires whitespace or '>' after "head", so "<header>" is not matched. For "<head
    // lang=x>" the scripts go right after the tag; with no head tag they are prepended to the
    // whole document.
    val headMatch = Regex("<head(?:\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(source)
    val value = if (headMatch == null) injected + source else {
        source.substring(0, headMatch.range.last + 1) + injected + source.substring(headMatch.range.last + 1)
    }
    return value.toByteArray(StandardCharsets.UTF_8)
}

/**
 * Name-based guessing comes first; the explicit extensions only apply when it returns null.
 */
internal fun mimeType(name: String): String = URLConnection.guessContentTypeFromName(name) ?: when {
    name.endsWith(".js", true) -> "application/javascript"
    name.endsWith(".json", true) -> "application/json"
    name.endsWith(".wasm", true) -> "application/wasm"
    else -> "application/octet-stream"
}

/**
 * Case-insensitive, so "INDEX.HTML" counts as text.
 */
internal fun isTextMime(name: String): Boolean = listOf(".html", ".htm", ".css", ".js", ".json", ".svg", ".txt")
    .any { name.endsWith(it, true) }

/**
 * Empty body with no-store, so a refusal is not cached.
 */
internal fun blockedResponse(): WebResourceResponse = WebResourceResponse(
    "text/plain", "UTF-8", 403, "Blocked",
    mapOf("Cache-Control" to "no-store"),
    ByteArrayInputStream(ByteArray(0))
)

/**
 * Same empty, uncached shape as blockedResponse, but with status 404.
 */
internal fun notFoundResponse(): WebResourceResponse = WebResourceResponse(
    "text/plain", "UTF-8", 404, "Not Found",
    mapOf("Cache-Control" to "no-store"),
    ByteArrayInputStream(ByteArray(0))
)
