/*
 * Shows a checked HTTPS web page in a restricted WebView, with loading, failure and notice
 * overlays, and provides the URL rules that decide what that page may reach.
 * WebDocumentRouteScreen validates the request once. It then builds the WebView inside an
 * AndroidView that is keyed on the document, the JavaScript flag and a retry counter. The client
 * from secureWebDocumentClient reports back through callbacks that move a shared phase between
 * LOADING, READY and ERROR, or post a notice. The URL checks (validateWebDocument, allows, the
 * navigation and subresource classifiers, parseStrictHttpsUri) all rest on parseHttpsOrigin, which
 * reduces a URL to a normalized host and port.
 */
package com.telnovel.tesla.app

import android.graphics.Color as AndroidColor
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.IDN
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Screen state is rebuilt from three keys: the validated document, the JavaScript flag and
 * loadEpoch. When any of them changes, phase, messages and the WebView all start over together.
 */
@Composable
internal fun WebDocumentRouteScreen(
    request: WebDocumentRequestSpec,
    onBack: () -> Unit,
    onOpenExternal: (Uri) -> Boolean,
    modifier: Modifier = Modifier,
) {
    // A null document means the URL failed strict HTTPS parsing, and the screen then stays in
    // INVALID.
    val document = remember(request.url, request.additionalTrustedHosts) {
        validateWebDocument(request.url, request.additionalTrustedHosts)
    }
    // Resets to 0 for each new URL. The retry button increments it, which re-keys the state below
    // and forces a new WebView.
    var loadEpoch by remember(request.url) { mutableIntStateOf(0) }
    // Starts as LOADING for a valid document. The client callbacks, the timeout effect and the
    // update block are the only writers after that.
    var phase by remember(document, request.javaScriptEnabled, loadEpoch) {
        mutableStateOf(if (document == null) WebDocumentPhase.INVALID else WebDocumentPhase.LOADING)
    }
    var failureMessage by remember(document, request.javaScriptEnabled, loadEpoch) {
        mutableStateOf(if (document == null) "仅支持格式正确的 HTTPS 网页。" else "")
    }
    var noticeMessage by remember(document, request.javaScriptEnabled, loadEpoch) {
        mutableStateOf<String?>(null)
    }
    // Holds the WebView currently attached so that the lifecycle effect can pause and resume that
    // exact instance. onRelease clears it.
    var activeWebView by remember(document, request.javaScriptEnabled, loadEpoch) {
        mutableStateOf<WebView?>(null)
    }
    val lifecycleOwner = LocalLifecycleOwner.current

    // The effect restarts whenever phase changes. If the ICP page reaches READY or ERROR within 30
    // seconds, the pending delay is cancelled. A later return to LOADING starts a fresh 30-second
    // wait.
    LaunchedEffect(document, phase, loadEpoch) {
        // 备案站长时间停留在加载状态时转为超时失败。
        if (document?.isIcpSite == true && phase == WebDocumentPhase.LOADING) {
            delay(30_000)
            failureMessage = "备案网站验证或加载超时，请重新加载。"
            phase = WebDocumentPhase.ERROR
        }
    }

    BackHandler(enabled = false, onBack = onBack)

    // Re-runs for each new WebView instance. The WebView is first matched to the current lifecycle
    // state, then follows resume, pause and stop events until it is disposed.
    DisposableEffect(lifecycleOwner, activeWebView) {
        val webView = activeWebView
        if (webView == null) {
            onDispose {}
        } else {
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                webView.onResume()
            } else {
                webView.onPause()
            }
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> webView.onResume()
                    Lifecycle.Event.ON_PAUSE -> {
                        webView.onPause()
                        // Flushes cookies on pause and stop so that the cookie store is persisted
                        // before the app may be killed in the background.
                        CookieManager.getInstance().flush()
                    }

                    Lifecycle.Event.ON_STOP -> {
                        webView.onPause()
                        CookieManager.getInstance().flush()
                    }

                    else -> Unit
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            // When the effect leaves, the observer is removed before the final pause so that no
            // later lifecycle event touches a WebView that may be destroyed.
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
                webView.onPause()
                CookieManager.getInstance().flush()
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        WebDocumentNavigationBar(
            title = request.title.ifBlank { "网页" },
            titleProgress = 1f,
            onBack = onBack,
        )

        Box(modifier = Modifier.fillMaxSize()) {
            // In ERROR the AndroidView leaves composition, so onRelease destroys the WebView. A
            // retry then builds a new one rather than reusing the failed instance.
            if (document != null && phase != WebDocumentPhase.ERROR) {
                // Keying on the same three values as the state means a retry or a change of
                // JavaScript flag always yields a new WebView with fresh settings.
                key(document, request.javaScriptEnabled, loadEpoch) {
                    AndroidView(
                        factory = { context ->
                            MaodouScrollEdgeWebView(context).apply {
                                // An opaque white background is used for the ICP site. Other pages
                                // are transparent so the app background shows behind them.
                                setBackgroundColor(
                                    if (document.isIcpSite) AndroidColor.WHITE else AndroidColor.TRANSPARENT,
                                )
                                isVerticalScrollBarEnabled = true
                                isHorizontalScrollBarEnabled = false
                                // DOM storage follows the JavaScript flag. File and content
                                // access, mixed content, geolocation, pop-up windows, form saving
                                // and the database are switched off for every document.
                                settings.javaScriptEnabled = request.javaScriptEnabled
                                settings.javaScriptCanOpenWindowsAutomatically = false
                                settings.domStorageEnabled = request.javaScriptEnabled
                                settings.databaseEnabled = false
                                settings.allowFileAccess = false
                                settings.allowContentAccess = false
                                settings.allowFileAccessFromFileURLs = false
                                settings.allowUniversalAccessFromFileURLs = false
                                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                settings.mediaPlaybackRequiresUserGesture = true
                                settings.setGeolocationEnabled(false)
                                settings.setSupportMultipleWindows(false)
                                settings.setSupportZoom(true)
                                settings.builtInZoomControls = true
                                settings.displayZoomControls = false
                                settings.saveFormData = false
                                settings.cacheMode = WebSettings.LOAD_DEFAULT
                                settings.safeBrowsingEnabled = true

                                // Cookies are accepted only for the page's own sites. Third-party
                                // cookies are refused for this WebView.
                                CookieManager.getInstance().setAcceptCookie(true)
                                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                                // Downloads never start. Every download request only shows a
                                // notice to the user.
                                setDownloadListener { _, _, _, _, _ ->
                                    noticeMessage = "此页面不允许直接下载文件。"
                                }
                                // The callbacks close over this composition's state. The client
                                // therefore drives phase and the messages directly, and blocked
                                // navigations surface as a dismissible notice rather than an
                                // error.
                                webViewClient = secureWebDocumentClient(
                                    document = document,
                                    onLoadingStarted = {
                                        phase = WebDocumentPhase.LOADING
                                        failureMessage = ""
                                    },
                                    onLoaded = {
                                        phase = WebDocumentPhase.READY
                                        failureMessage = ""
                                    },
                                    onFailure = { message ->
                                        phase = WebDocumentPhase.ERROR
                                        failureMessage = message
                                    },
                                    onBlockedNavigation = { message -> noticeMessage = message },
                                    onOpenExternal = onOpenExternal,
                                )
                                // The tag records which validated URL this instance loaded. The
                                // update block compares against it to decide whether to reload.
                                tag = document.url
                                // Publishes the instance before loading starts so the lifecycle
                                // effect can take control of it.
                                activeWebView = this
                                loadUrl(document.url)
                            }
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .alpha(if (phase == WebDocumentPhase.READY) 1f else 0f),
                        onRelease = { webView ->
                            // AndroidView 被释放时销毁 WebView，状态不跨实例复用。
                            if (activeWebView === webView) activeWebView = null
                            webView.stopLoading()
                            webView.webViewClient = WebViewClient()
                            webView.loadUrl("about:blank")
                            webView.clearHistory()
                            webView.removeAllViews()
                            webView.destroy()
                        },
                        update = { webView ->
                            // 仅同一个校验过的完整 URL 可复用；URL 变化时重新加载。
                            if (webView.tag != document.url) {
                                // update runs on recomposition. Reloading only when the tag
                                // differs keeps ordinary recompositions from restarting the page.
                                // The old load is stopped first, and phase returns to LOADING
                                // before the new load begins.
                                webView.stopLoading()
                                webView.tag = document.url
                                phase = WebDocumentPhase.LOADING
                                webView.loadUrl(document.url)
                            }
                        },
                    )
                }
            }

            // Both indicators are indeterminate and are described for accessibility. They cover
            // the WebView, which is kept fully transparent until phase becomes READY.
            if (phase == WebDocumentPhase.LOADING) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .semantics(mergeDescendants = false) {
                            contentDescription = "网页加载进度"
                            progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
                        },
                    color = MaodouColors.linkText,
                    trackColor = MaodouColors.primaryText.copy(alpha = 0.08f),
                )
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .semantics(mergeDescendants = false) {
                            contentDescription = "正在加载网页"
                            progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
                        },
                    color = MaodouColors.linkText,
                )
            }

            // Retry is offered only for a valid document. Retrying clears any notice and bumps
            // loadEpoch, which resets phase to LOADING and rebuilds the WebView.
            if (phase == WebDocumentPhase.ERROR || phase == WebDocumentPhase.INVALID) {
                WebDocumentFailure(
                    title = if (phase == WebDocumentPhase.INVALID) "无法打开网页" else "网页加载失败",
                    message = failureMessage,
                    canRetry = document != null,
                    onRetry = {
                        noticeMessage = null
                        loadEpoch += 1
                    },
                )
            }

            // A notice overlays the page without changing phase. It stays until dismissed or until
            // the state is re-keyed.
            noticeMessage?.let { message ->
                WebDocumentNotice(
                    message = message,
                    onDismiss = { noticeMessage = null },
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        }
    }
}

private val WebDocumentActionShape = RoundedCornerShape(12.dp)

/**
 * Failure messages use the primary text colour at 58 percent opacity, which sets them apart from
 * the title.
 */
private val WebDocumentMuted = MaodouColors.primaryText.copy(alpha = 0.58f)

// 注入到页面中的透明背景与阅读样式脚本。
internal const val WebDocumentBackgroundScript =
    "(function () {\n" +
        "    var id = 'maodou-document-background';\n" +
        "    if (document.getElementById(id)) return;\n" +
        "    var style = document.createElement('style');\n" +
        "    style.id = id;\n" +
        "    style.textContent = 'html, body { background: transparent !important; }' +\n" +
        "        'html { color-scheme: normal !important; }';\n" +
        "    var url = new URL(location.href);\n" +
        "    // Match HarmonyOS legal reading styles. The native Android header already reserves space.\n" +
        "    if (window === window.top && url.protocol === 'https:' &&\n" +
        "        url.hostname === 'docs.app.example' && (!url.port || url.port === '443') &&\n" +
        "        !url.username && !url.password &&\n" +
        "        /^\\/static\\/(?:android\\/)?(terms|privacy|acknowledgements|membership)\\.html$/.test(url.pathname)) {\n" +
        "        style.textContent += 'main#content{background:transparent!important;background-image:none!important;}' +\n" +
        "            'main#content>nav{display:none!important;}' +\n" +
        "            '.important{background:transparent!important;}' +\n" +
        "            'body{color:rgba(255,255,255,.75)!important;text-shadow:none!important;font-size:15px!important;line-height:1.8!important;padding:24px 20px 60px!important;}' +\n" +
        "            'h1{font-size:22px!important;line-height:1.8!important;font-weight:600!important;color:#fff!important;margin:0 0 6px!important;}' +\n" +
        "            'h2{font-size:17px!important;line-height:1.8!important;font-weight:600!important;color:rgba(255,255,255,.9)!important;margin:28px 0 10px!important;}' +\n" +
        "            'p{margin:0 0 12px!important;}ul{padding-left:20px!important;margin:0 0 12px!important;}li{margin-bottom:6px!important;}' +\n" +
        "            '.highlight{color:rgba(255,255,255,.9)!important;}' +\n" +
        "            '.update-date,header .meta{font-size:13px!important;color:rgba(255,255,255,.3)!important;}' +\n" +
        "            'header .meta:last-child,.update-date{margin-bottom:28px!important;}' +\n" +
        "            'a{color:#A9D2FF!important;}';\n" +
        "        if (/acknowledgements\\.html$/.test(url.pathname)) {\n" +
        "            style.textContent += 'body{font-size:14px!important;line-height:1.6!important;}' +\n" +
        "                'h1{font-size:15px!important;line-height:1.6!important;color:rgba(255,255,255,.35)!important;letter-spacing:1px;margin-bottom:28px!important;}' +\n" +
        "                '.license h2,.lib-name{color:#fff!important;}' +\n" +
        "                '.license>p.meta,.license-type{display:inline-block;font-size:12px!important;font-weight:500;color:rgba(255,255,255,.5)!important;background:rgba(255,255,255,.08);padding:2px 8px;border-radius:4px;}' +\n" +
        "                '.license>p>a,.lib-meta,.lib-meta a{font-size:13px!important;color:rgba(255,255,255,.4)!important;}' +\n" +
        "                'pre{font-size:11px!important;line-height:1.5!important;color:rgba(255,255,255,.45)!important;background:rgba(255,255,255,.04)!important;border-radius:8px;padding:14px!important;}' +\n" +
        "                '.license{border-color:rgba(255,255,255,.06)!important;}';\n" +
        "        }\n" +
        "    }\n" +
        "    (document.head || document.documentElement).appendChild(style);\n" +
        "})();"

/**
 * A fixed 44 dp bar with the back button at the start and a single-line, ellipsized title.
 * titleProgress sets the title's opacity.
 */
@Composable
private fun WebDocumentNavigationBar(
    title: String,
    titleProgress: Float,
    onBack: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
    ) {
        MaodouBackButton(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp),
            onClick = onBack,
        )
        MaodouText(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .alpha(titleProgress),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Uses a polite live region on the column so that accessibility services announce the title and
 * message when the failure view appears.
 */
@Composable
private fun WebDocumentFailure(
    title: String,
    message: String,
    canRetry: Boolean,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 34.dp)
            .semantics(mergeDescendants = false) {
                liveRegion = LiveRegionMode.Polite
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MaodouText(
            title,
            color = MaodouColors.primaryText,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        MaodouText(
            text = message,
            modifier = Modifier.padding(top = 10.dp),
            color = WebDocumentMuted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        // Without a valid document a reload cannot succeed, so no button is drawn.
        if (canRetry) {
            MaodouText(
                text = "重新加载",
                modifier = Modifier
                    .padding(top = 20.dp)
                    .border(1.dp, MaodouColors.subtleBorder, WebDocumentActionShape)
                    .clickable(role = Role.Button, onClick = onRetry)
                    .padding(horizontal = 20.dp, vertical = 11.dp),
                color = MaodouColors.primaryText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * The live region on the message announces each new notice. The dismiss action only calls
 * onDismiss, and the caller clears the message.
 */
@Composable
private fun WebDocumentNotice(
    message: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp)
            .maodouGlassCard(shape = RoundedCornerShape(14.dp))
            .border(1.dp, MaodouColors.subtleBorder, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        MaodouText(
            text = message,
            modifier = Modifier.semantics(mergeDescendants = false) {
                liveRegion = LiveRegionMode.Polite
            },
            color = MaodouColors.primaryText,
            fontSize = 13.sp,
        )
        MaodouText(
            text = "知道了",
            modifier = Modifier
                .align(Alignment.End)
                .clickable(role = Role.Button, onClick = onDismiss)
                .padding(4.dp),
            color = MaodouColors.linkText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Adapts this screen's callback names to the WebDocumentSecureClient constructor. It passes the
 * document and every callback through unchanged.
 */
private fun secureWebDocumentClient(
    document: ValidWebDocument,
    onLoadingStarted: () -> Unit,
    onLoaded: () -> Unit,
    onFailure: (String) -> Unit,
    onBlockedNavigation: (String) -> Unit,
    onOpenExternal: (Uri) -> Boolean,
): WebViewClient = WebDocumentSecureClient(
    document = document,
    onLoading = onLoadingStarted,
    onReady = onLoaded,
    onFailure = onFailure,
    onBlockedNavigation = onBlockedNavigation,
    onOpenExternal = onOpenExternal,
)

fun validateWebDocument(rawUrl: String, additionalHosts: Set<String>): ValidWebDocument? {
    val url = rawUrl.trim()
    val origin = parseHttpsOrigin(url) ?: return null
    val hosts = additionalHosts.mapNotNull { host -> normalizeWebDocumentHost(host) }.toSet()
    return ValidWebDocument(url, origin, hosts)
}

fun ValidWebDocument.allows(candidate: String): Boolean {
    val origin = parseHttpsOrigin(candidate) ?: return false
    if (origin == primaryOrigin) return true
    // 额外信任的主机只允许默认 HTTPS 端口。
    return origin.port == 443 && origin.host in additionalHosts
}

/**
 * Compares host and port exactly, so the same host on another port, or any other host, is not
 * treated as the ICP site.
 */
val ValidWebDocument.isIcpSite: Boolean
    get() = primaryOrigin == WebDocumentOrigin("beian.miit.gov.cn", 443)

/**
 * All three checks must pass: the document is the ICP site and the status is 521; the destination
 * has the document's own origin; and a header named x-via-jsl (case-insensitive) has a non-blank
 * value.
 */
fun isIcpVerificationResponse(
    document: ValidWebDocument,
    destination: String,
    statusCode: Int,
    headers: Map<String, String>,
): Boolean {
    if (!document.isIcpSite || statusCode != 521) return false
    if (parseHttpsOrigin(destination) != document.primaryOrigin) return false
    return headers.any { (key, value) -> key.equals("x-via-jsl", ignoreCase = true) && value.isNotBlank() }
}

fun webDocumentNavigationAction(
    document: ValidWebDocument,
    destination: String,
    isMainFrame: Boolean,
    hasGesture: Boolean,
    method: String,
): WebDocumentNavigationAction = when {
    document.allows(destination) -> WebDocumentNavigationAction.ALLOW_IN_WEB_VIEW
    parseHttpsOrigin(destination) == null -> WebDocumentNavigationAction.BLOCK_UNSAFE
    !isMainFrame -> WebDocumentNavigationAction.BLOCK_UNTRUSTED_SUBFRAME
    !hasGesture -> WebDocumentNavigationAction.BLOCK_UNTRUSTED_AUTOMATIC
    !method.equals("GET", ignoreCase = true) -> WebDocumentNavigationAction.BLOCK_EXTERNAL_SUBMISSION
    else -> WebDocumentNavigationAction.OPEN_EXTERNALLY
}

/**
 * Main-frame requests always get ALLOW here, whatever their host. Any other request passes only if
 * allows accepts its URL.
 */
fun webDocumentSubresourceAction(
    document: ValidWebDocument,
    destination: String,
    isMainFrame: Boolean,
): WebDocumentSubresourceAction = when {
    isMainFrame -> WebDocumentSubresourceAction.ALLOW
    document.allows(destination) -> WebDocumentSubresourceAction.ALLOW
    else -> WebDocumentSubresourceAction.BLOCK
}

/**
 * Returns an empty 403 response marked no-store, so that the blocked resource is not cached by the
 * WebView.
 */
internal fun blockedWebDocumentResource(): WebResourceResponse = WebResourceResponse(
    "text/plain",
    "UTF-8",
    HttpURLConnection.HTTP_FORBIDDEN,
    "Forbidden",
    mapOf("Cache-Control" to "no-store"),
    ByteArrayInputStream(ByteArray(0)),
)

/**
 * The raw string is parsed only when the strict HTTPS origin check accepts it. Otherwise the
 * result is null.
 */
internal fun parseStrictHttpsUri(raw: String): Uri? =
    Uri.parse(raw).takeIf { parseHttpsOrigin(raw) != null }

/**
 * Returns null for relative URLs, non-HTTPS schemes and URLs with user info. A null host, which
 * java.net.URI gives when it cannot read the authority as a server, is also rejected.
 */
private fun parseHttpsOrigin(rawUrl: String): WebDocumentOrigin? {
    val uri = runCatching { URI(rawUrl.trim()) }.getOrNull() ?: return null
    if (!uri.isAbsolute || !uri.scheme.equals("https", ignoreCase = true) || uri.rawUserInfo != null) {
        return null
    }
    if (uri.host.isNullOrBlank()) return null
    val host = normalizeWebDocumentHost(uri.host) ?: return null
    val port = if (uri.port == -1) {
        443
    } else {
        if (uri.port !in 1..65535) return null
        uri.port
    }
    return WebDocumentOrigin(host, port)
}

/**
 * Trims the host, strips trailing dots and lowercases it, then converts it to ASCII under STD3
 * rules. For example, "Bücher.Example." becomes "xn--bcher-kva.example". Empty input returns null,
 * and any conversion exception becomes null through getOrNull.
 */
private fun normalizeWebDocumentHost(host: String): String? = runCatching {
    val normalized = host.trim().trimEnd('.').lowercase(Locale.ROOT)
    if (normalized.isEmpty()) return null
    IDN.toASCII(normalized, IDN.USE_STD3_ASCII_RULES).lowercase(Locale.ROOT)
}.getOrNull()

/**
 * The http URL fails the HTTPS check, so this preview renders the INVALID failure view with no
 * retry button.
 */
@Preview
@Composable
private fun WebDocumentBlockedPreview() {
    MaodouTheme {
        WebDocumentRouteScreen(
            request = WebDocumentRequestSpec(
                url = "http://example.com",
                title = "预览",
                javaScriptEnabled = true,
                additionalTrustedHosts = emptySet(),
            ),
            modifier = Modifier.background(MaodouColors.primaryText.copy(alpha = 0.08f)),
            onBack = {},
            onOpenExternal = { false },
        )
    }
}
