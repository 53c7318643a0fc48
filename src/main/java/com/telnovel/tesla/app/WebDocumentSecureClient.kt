/*
 * Polices a WebView that shows one ValidWebDocument: subresource requests and overridable
 * navigations go through the document's policy functions, and load events become onLoading,
 * onReady or onFailure callbacks. mainFrameFailed keeps a failed load from later reporting ready,
 * and siteVerificationPending holds readiness back while an ICP verification response is in
 * flight; onPageStarted clears both for allowed URLs. Certificate, HTTP auth, Safe Browsing and
 * renderer-crash events each mark the load failed and report it.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.telnovel.tesla.ui.theme.MaodouWebFonts

internal class WebDocumentSecureClient(
    private val document: ValidWebDocument,
    private val onBlockedNavigation: (String) -> Unit,
    private val onFailure: (String) -> Unit,
    private val onOpenExternal: (Uri) -> Boolean,
    private val onLoading: () -> Unit,
    private val onReady: () -> Unit
) : WebViewClient() {
    private var mainFrameFailed = false
    private var siteVerificationPending = false
    /**
     * Only ever incremented, so the limit of three counts across every page this client loads, not
     * per page.
     */
    private var siteVerificationResponses = 0

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val action = webDocumentSubresourceAction(
            document,
            request.url.toString(),
            request.isForMainFrame
        )
        // ALLOW returns whatever MaodouWebFonts.intercept gives; under WebViewClient a null return
        // lets the WebView fetch the resource itself, while BLOCK answers with
        // blockedWebDocumentResource.
        return when (action) {
            WebDocumentSubresourceAction.ALLOW -> MaodouWebFonts.intercept(view.context, request)
            WebDocumentSubresourceAction.BLOCK -> blockedWebDocumentResource()
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val action = webDocumentNavigationAction(
            document,
            request.url.toString(),
            request.isForMainFrame,
            request.hasGesture(),
            request.method
        )
        // Returning false lets the WebView load the URL; every other branch falls through to
        // return true, which cancels the navigation.
        when (action) {
            WebDocumentNavigationAction.ALLOW_IN_WEB_VIEW -> return false
            WebDocumentNavigationAction.OPEN_EXTERNALLY -> {
                val uri = parseStrictHttpsUri(request.url.toString())
                // A URL rejected by parseStrictHttpsUri, a false result or an exception from
                // onOpenExternal all count as not opened.
                val opened = uri?.let { external -> runCatching { onOpenExternal(external) }.getOrDefault(false) } ?: false
                if (!opened) {
                    onBlockedNavigation("无法使用外部浏览器打开此链接。")
                }
            }
            // Blocked subframe navigations are dropped with no message.
            WebDocumentNavigationAction.BLOCK_UNTRUSTED_SUBFRAME -> Unit
            WebDocumentNavigationAction.BLOCK_UNTRUSTED_AUTOMATIC -> {
                mainFrameFailed = true
                onFailure("页面尝试自动跳转到未受信任域名，已停止加载。")
            }
            WebDocumentNavigationAction.BLOCK_EXTERNAL_SUBMISSION -> {
                onBlockedNavigation("已阻止向外部域名提交页面数据。")
            }
            WebDocumentNavigationAction.BLOCK_UNSAFE -> {
                // An automatic main-frame jump fails the page; a tapped link only shows a blocked
                // message and the current page stays.
                if (request.isForMainFrame && !request.hasGesture()) {
                    mainFrameFailed = true
                    onFailure("页面尝试自动跳转到不安全链接，已停止加载。")
                } else {
                    onBlockedNavigation("已阻止非 HTTPS 或格式无效的链接。")
                }
            }
        }
        return true
    }

    override fun onPageStarted(
        view: WebView,
        url: String,
        favicon: Bitmap?
    ) {
        // Loads outside the document neither reset the state nor fire onLoading.
        if (document.allows(url)) {
            mainFrameFailed = false
            siteVerificationPending = false
            onLoading()
        }
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        // Runs the background script as soon as content is visible; onPageFinished runs it again
        // before reporting ready.
        if (!document.isIcpSite && !mainFrameFailed &&
            document.allows(url) &&
            view.settings.javaScriptEnabled
        ) {
            view.evaluateJavascript(WebDocumentBackgroundScript, null)
        }
    }

    override fun onPageFinished(
        view: WebView,
        url: String
    ) {
        // A page that finishes while verification is pending is not ready; the flag clears only
        // when the next allowed page starts.
        if (mainFrameFailed || siteVerificationPending || url == "about:blank" ||
            !document.allows(url)
        ) {
            return
        }
        // ICP sites skip web fonts and the background script.
        if (document.isIcpSite) {
            CookieManager.getInstance().flush()
            onReady()
            return
        }
        MaodouWebFonts.install(view)
        CookieManager.getInstance().flush()
        if (view.settings.javaScriptEnabled) {
            view.evaluateJavascript(WebDocumentBackgroundScript) {
                // The callback runs later, so readiness is reported only if nothing failed
                // meanwhile and the view still shows the URL that finished.
                if (!mainFrameFailed && view.url == url) onReady()
            }
        } else {
            onReady()
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        if (request.isForMainFrame) {
            mainFrameFailed = true
            onFailure("无法载入网页，请检查网络后重试。")
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        if (request.isForMainFrame) {
            // Up to three ICP verification responses are let through as part of the load.
            val canStartSiteVerification = view.settings.javaScriptEnabled
            // Only main-frame errors reach here. With JavaScript on, the first three responses
            // that isIcpVerificationResponse accepts set the pending flag and return quietly; a
            // fourth, or any with JavaScript off, fails with its status code.
            val isSiteVerification = canStartSiteVerification &&
                siteVerificationResponses < 3 &&
                isIcpVerificationResponse(
                    document,
                    request.url.toString(),
                    errorResponse.statusCode,
                    errorResponse.responseHeaders.orEmpty()
                )
            if (isSiteVerification) {
                siteVerificationResponses++
                siteVerificationPending = true
                return
            }
            mainFrameFailed = true
            onFailure("服务器返回错误（${errorResponse.statusCode}）。")
        }
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError
    ) {
        // This runs for any frame, so one bad certificate on a subresource fails the whole page.
        handler.cancel()
        mainFrameFailed = true
        onFailure("网页安全证书验证失败，已停止加载。")
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView,
        handler: HttpAuthHandler,
        host: String,
        realm: String
    ) {
        handler.cancel()
        mainFrameFailed = true
        onFailure("此页面要求额外身份验证，应用内不予授权。")
    }

    override fun onSafeBrowsingHit(
        view: WebView,
        request: WebResourceRequest,
        threatType: Int,
        callback: SafeBrowsingResponse
    ) {
        // Passing true enables Safe Browsing reporting while the WebView goes back to safety.
        callback.backToSafety(true)
        mainFrameFailed = true
        onFailure("安全浏览检测到风险内容，已停止加载。")
    }

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail
    ): Boolean {
        mainFrameFailed = true
        onFailure("网页进程已停止，请重新加载。")
        // Returning true tells the system the crash was handled, so the app process is not killed
        // with the renderer.
        return true
    }
}
