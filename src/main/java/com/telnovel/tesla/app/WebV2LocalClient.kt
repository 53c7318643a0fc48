/*
 * Answers every WebView request locally. Main-frame navigation is held to one fixed bundle URL,
 * image paths are resolved through WebV2Resources, and bundle paths are read from the canonical
 * installation directory after path, extension and size checks. Every response, refusals included,
 * carries no-store, nosniff and a restrictive content security policy. Page start, page finish,
 * main-frame errors and renderer loss are forwarded to the runtime.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.File

/** Serves only the private extracted bundle and its fixed local image namespace. */
class WebV2LocalClient(
  directory: File,
  private val resources: WebV2Resources,
  private val runtime: WebV2Runtime,
) : WebViewClient() {
  /**
   * Canonical root, so the containment check below compares fully resolved paths and anything
   * resolving outside the directory fails it.
   */
  private val root = directory.canonicalFile

  // Only the bundle's main document may load in the main frame; every other navigation is blocked.
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
    !request.isForMainFrame || request.url.toString() != "https://maodou-dashboard.local/bundle/index.html"

  // Only plain GET requests to the private HTTPS origin are served; everything else gets a 404.
  override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
    // Any method other than GET, and any other scheme or host, an explicit port or user info, gets
    // a 404.
    val url = request.url
    val path =
      if (request.method != "GET" || url.scheme != "https" || url.host != "maodou-dashboard.local" || url.port != -1 ||
        url.userInfo != null) return response(null)
      else url.path.orEmpty()
    // Image URLs must be exactly /images/<a>/<b>, and /images/x/y.png looks up x and y. When no
    // bytes come back, a 404 is returned.
    if (path.startsWith("/images/")) {
      val parts = path.removePrefix("/images/").split('/')
      if (parts.size != 2) return response(null)
      return response(resources.imageBytes(parts[0], parts[1].removeSuffix(".png")), "image/png")
    }
    // Paths outside /images/ and /bundle/ are refused.
    if (!path.startsWith("/bundle/")) return response(null)
    val relative = path.removePrefix("/bundle/")
    // The relative path must pass webV2SafePath and have an allowed extension, compared in
    // lowercase, so app.JS is checked as js.
    if (!webV2SafePath(relative) || relative.substringAfterLast('.').lowercase() !in WebV2AllowedExtensions) {
      return response(null)
    }
    // After canonicalizing, the file must lie strictly below root, be a regular file and be at
    // most 8388608 bytes (8 MiB).
    val file = File(root, relative).canonicalFile
    val isExpectedFile =
      file.path.startsWith(root.path + File.separator) &&
        file.isFile &&
        file.length() <= 8388608L
    if (!isExpectedFile) return response(null)
    // A read failure becomes a 404 instead of an exception.
    val bytes = runCatching { file.readBytes() }.getOrNull() ?: return response(null)
    // Only the top-level index.html passes through injectWebV2Port before being served.
    return response(
      if (relative == "index.html") injectWebV2Port(bytes) else bytes,
      webV2Mime(relative),
    )
  }

  override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
    // Any other page start is halted, and only the main document notifies the runtime.
    if (url != "https://maodou-dashboard.local/bundle/index.html") view.stopLoading() else runtime.pageStarted()
  }

  override fun onPageFinished(view: WebView, url: String) {
    if (url != "https://maodou-dashboard.local/bundle/index.html") return
    runtime.pageFinished()
  }

  private fun WebView.reportViewport(client: WebV2LocalClient) {
    if (!client.runtime.rendererAvailable || !isAttachedToWindow) return
    evaluateJavascript(
      "JSON.stringify({width:innerWidth,height:innerHeight,dpr:devicePixelRatio,portrait:matchMedia('(orientation: portrait)').matches,root:[document.documentElement.clientWidth,document.documentElement.clientHeight],bg:(()=>{const e=document.querySelector('#bg');return e?[e.clientWidth,e.clientHeight]:null})(),canvas:(()=>{const e=document.querySelector('canvas');return e?[e.width,e.height,e.clientWidth,e.clientHeight]:null})()})",
    ) { logViewport(it) }
  }

  private fun WebView.logViewport(result: String) {
    Log.d(
      "WebV2Viewport",
      "native=$width$height density=${resources.displayMetrics.density} hardware=$isHardwareAccelerated css=$result",
    )
  }

  override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
    // Only main-frame failures reach the runtime; a failed subresource does not fail the
    // dashboard.
    if (request.isForMainFrame) runtime.fail("")
  }

  override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
    if (request.isForMainFrame) runtime.fail("")
  }

  override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
    runtime.rendererGone()
    // Returning true keeps the app alive after the renderer is gone.
    return true
  }

  /**
   * Text-like types are labelled UTF-8. Null bytes become a 404 with an empty body, so every
   * refusal carries the same headers as a success.
   */
  private fun response(bytes: ByteArray?, mime: String = "text/plain"): WebResourceResponse {
    val text = mime.startsWith("text/") || mime in setOf("application/javascript", "application/json", "image/svg+xml")
    return WebResourceResponse(
      mime,
      if (text) "UTF-8" else null,
      if (bytes == null) 404 else 200,
      if (bytes == null) "Not Found" else "OK",
      mapOf(
        "Cache-Control" to "no-store",
        "X-Content-Type-Options" to "nosniff",
        "Content-Security-Policy" to "default-src 'none'; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; font-src 'self' data:; connect-src 'none'; frame-src 'none'; form-action 'none'",
      ),
      ByteArrayInputStream(bytes ?: ByteArray(0)),
    )
  }
}
