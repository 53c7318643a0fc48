/*
 * Builds the activity page URL and its visibility from the remote configuration, then hands both,
 * along with the web state, to ShareMembershipFeatureScreen. Every remembered value is keyed by
 * pageUrl, so a new URL gives a fresh WebView and fresh state, and the old WebView is destroyed by
 * the disposable effect. load sets LOADING itself and sends the request, and the WebView client
 * then moves webState to READY or ERROR. Actions coming back from the feature screen map to
 * loading, going back, opening the page in another app, or opening the market details page of this
 * package.
 */
package com.telnovel.tesla.app

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The share-for-membership activity page. The page URL comes from the remote configuration; without
 * one, or once the app version reaches its cutoff, the activity stays hidden. The page gets the
 * user's air id, language and app version as query parameters and the access token as a bearer
 * header, and may show toasts through the page bridge.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
internal fun ShareMembershipScreen(
    isDebugBuild: Boolean,
    airId: String,
    accessToken: String?,
    onBack: () -> Unit,
    appVersion: String,
    lang: String,
    configuration: ShareMembershipRemoteConfiguration? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // A missing or blank pageUrl gives null, which hides the activity. Otherwise air_id, lang and
    // app_version are appended, in that order, after any query the base URL already has.
    val pageUrl = configuration?.pageUrl?.takeIf { it.isNotBlank() }?.let { base ->
        Uri.parse(base).buildUpon()
            .appendQueryParameter("air_id", airId)
            .appendQueryParameter("lang", lang)
            .appendQueryParameter("app_version", appVersion)
            .build().toString()
    }
    val cutoff = configuration?.visibleBelowVersion
    // Both hidden cases report the same HIDDEN_BY_REMOTE_CONFIG. Example: version 2.10 with cutoff
    // 2.9 compares 10 against 9, which is positive, so the page is hidden. Version 2.9 with cutoff
    // 2.10 is eligible.
    val eligibility = when {
        pageUrl == null -> ShareMembershipEligibility.HIDDEN_BY_REMOTE_CONFIG
        cutoff != null && compareShareMembershipVersions(appVersion, cutoff) >= 0 -> ShareMembershipEligibility.HIDDEN_BY_REMOTE_CONFIG
        else -> ShareMembershipEligibility.ELIGIBLE
    }
    var webState by remember(pageUrl) { mutableStateOf(ShareMembershipWebState.NOT_LOADED) }
    var errorMessage by remember(pageUrl) { mutableStateOf<String?>(null) }
    val webView = remember(pageUrl) {
        // This WebView setting is static and process-wide, and it is applied again each time a
        // WebView is built.
        WebView.setWebContentsDebuggingEnabled(isDebugBuild)
        WebView(context).apply {
            settings.javaScriptEnabled = true
            // Exposes the bridge object to the page's scripts under the given name.
            addJavascriptInterface(ShareMembershipJavascriptBridge(), "MaodouShareMembership")
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    webState = ShareMembershipWebState.LOADING
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    // Only LOADING is promoted. An ERROR set during the same load survives,
                    // because WebView still calls onPageFinished after a failed load.
                    if (webState == ShareMembershipWebState.LOADING) webState = ShareMembershipWebState.READY
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Failed subresources such as images or scripts leave the page state alone.
                    // Only a main frame failure turns it to ERROR.
                    if (!request.isForMainFrame) return
                    errorMessage = error.description?.toString()
                    webState = ShareMembershipWebState.ERROR
                }
            }
        }
    }
    // Runs when pageUrl changes, because that gives a new WebView key, and when the screen leaves
    // composition.
    DisposableEffect(webView) { onDispose { webView.destroy() } }
    // Does nothing without a page URL. It clears the old error and sets LOADING before
    // onPageStarted arrives. Without a token, no extra header is sent.
    fun load() {
        val url = pageUrl ?: return
        errorMessage = null
        webState = ShareMembershipWebState.LOADING
        webView.loadUrl(url, accessToken?.let { mapOf("Authorization" to "Bearer $it") }.orEmpty())
    }
    ShareMembershipFeatureScreen(
        state = ShareMembershipFeatureUiState(
            eligibility = eligibility,
            currentVersion = appVersion,
            webState = webState,
            webUrl = pageUrl,
            errorMessage = errorMessage,
        ),
        onAction = { action ->
            when (action) {
                // Load and retry take the same path, so a retry also resends the bearer header.
                ShareMembershipFeatureAction.LoadWebContent,
                ShareMembershipFeatureAction.RetryWebContent -> load()
                ShareMembershipFeatureAction.Back -> onBack()
                // Does nothing when there is no page URL. FLAG_ACTIVITY_NEW_TASK lets the start
                // succeed even when the context is not an Activity.
                ShareMembershipFeatureAction.OpenWebExternally ->
                    pageUrl?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                ShareMembershipFeatureAction.OpenUpdate ->
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        },
        modifier = modifier,
        webContent = { AndroidView(factory = { webView }) },
    )
}

/** Compares dotted numeric versions part by part; a missing part counts as 0. */
private fun compareShareMembershipVersions(left: String, right: String): Int {
    // A part that is not a number counts as 0. Example: "1.2.x" becomes [1, 2, 0].
    val a = left.split('.').map { it.toIntOrNull() ?: 0 }
    val b = right.split('.').map { it.toIntOrNull() ?: 0 }
    // Example: "1.10" against "1.9.5" matches on 1, then 10 beats 9, so the result is positive
    // before the third part is read.
    for (i in 0 until maxOf(a.size, b.size)) {
        val diff = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
        if (diff != 0) return diff
    }
    // Reached only when every part matches, so "2.0" against "2" returns 0.
    return 0
}
