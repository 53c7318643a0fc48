/*
 * Serves one theme package from disk to a WebView under a fixed https route and blocks every other
 * navigation and request. Each GET is decoded, checked by WebThemePackagePolicy and resolved
 * inside the canonical root. Only the root index.html gets the data bridge and font script
 * injected. Lifecycle events reach the three callbacks.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.telnovel.tesla.ui.theme.MaodouWebFonts
import java.io.ByteArrayInputStream
import java.io.File

internal class LocalWebThemeClient(
    private val themeId: String,
    packageRoot: File,
    private val previewAppearance: Boolean,
    private val fontScript: String,
    private val onStarted: () -> Unit,
    private val onLoaded: () -> Unit,
    private val onFailure: (String) -> Unit
) : WebViewClient() {
    /**
     * Canonicalized once so the containment check compares against a path with no symlinks or dot
     * segments.
     */
    private val root = packageRoot.canonicalFile
    /**
     * The trailing slash means a bare /theme/<id> path does not match.
     */
    private val routePrefix = "/theme/$themeId/"

    /**
     * Returning true cancels the navigation, so only URLs under this theme's route can load.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean = !isLocalThemeRequest(request.url)

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // Font requests get a chance before the route check; a null result falls through to the
        // normal checks.
        if (request.url.scheme == "https" && request.url.host == "appassets.androidplatform.net") {
            MaodouWebFonts.intercept(view.context, request)?.let { return it }
        }
        if (!isLocalThemeRequest(request.url) || request.method != "GET") return blockedResponse()
        val encodedPath = request.url.encodedPath ?: return blockedResponse()
        if (!encodedPath.startsWith(routePrefix)) return blockedResponse()
        // For example, /theme/t1/css%2Fa.css decodes to css/a.css, so the policy checks the
        // decoded form.
        val safeRelative = Uri.decode(encodedPath.removePrefix(routePrefix))
        if (!WebThemePackagePolicy.isSafeArchivePath(safeRelative)) return blockedResponse()
        // The resolved file must stay inside the theme package root.
        val file = File(root, safeRelative).canonicalFile
        // Missing or escaping files get notFoundResponse rather than blockedResponse.
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile) return notFoundResponse()
        val rawBody = runCatching { file.readBytes() }.getOrNull() ?: return notFoundResponse()
        // The match is case-insensitive and covers only the top-level index.html; nested index
        // files are served unchanged.
        val body = if (safeRelative.equals("index.html", ignoreCase = true)) {
            injectThemeDataBridge(rawBody, previewAppearance, fontScript)
        } else {
            rawBody
        }
        return WebResourceResponse(
            mimeType(file.name),
            if (isTextMime(file.name)) "UTF-8" else null,
            ByteArrayInputStream(body)
        )
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        if (!isLocalThemeRequest(Uri.parse(url))) {
            view.stopLoading()
            return
        }
        onStarted()
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (isLocalThemeRequest(Uri.parse(url))) onLoaded()
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        if (request.isForMainFrame) onFailure("主题页面加载失败")
    }

    /**
     * Returning true keeps the app process alive after the renderer dies, and the destroyed
     * WebView must not be used again.
     */
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail
    ): Boolean {
        onFailure("主题渲染进程已退出")
        view.destroy()
        return true
    }

    /**
     * The port must be absent (-1), so an explicit port on the same host is rejected.
     */
    private fun isLocalThemeRequest(uri: Uri): Boolean =
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("appassets.androidplatform.net", ignoreCase = true) &&
            uri.port == -1 &&
            uri.encodedPath?.startsWith(routePrefix) == true
}
