/*
 * Lets WebView pages load the app's bundled fonts from reserved URL paths on any HTTPS host.
 * intercept answers matching requests with a stream of the font resource. install injects a
 * bundled asset script into a page that is on HTTPS. dashboardScript prepends a global flag to
 * that same script.
 */
package com.telnovel.tesla.ui.theme

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.telnovel.tesla.R

object MaodouWebFonts {
    /**
     * Inter files are served under this prefix, and the name after it must be a key of resources.
     */
    private const val Prefix = "/__maodou/fonts/inter-4.1/"
    private const val RoundedFontPath =
        "/__maodou/fonts/dashboard-speed-v1/sf_pro_rounded_bold.otf"

    private val resources: Map<String, Int> = mapOf(
        "inter_light.ttf" to R.font.inter_light,
        "inter_regular.ttf" to R.font.inter_regular,
        "inter_medium.ttf" to R.font.inter_medium,
        "inter_semibold.ttf" to R.font.inter_semibold,
        "inter_bold.ttf" to R.font.inter_bold,
        "inter_extrabold.ttf" to R.font.inter_extrabold,
    )

    // Serves bundled fonts for plain HTTPS subresource GETs on the reserved font paths.
    fun intercept(context: Context, request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url
        // Returns null, leaving the request unhandled, for main-frame, non-GET, non-HTTPS,
        // credentialed, queried or fragmented requests. The host only has to be non-blank. Port -1
        // means the URL has no explicit port.
        if (request.isForMainFrame ||
            request.method != "GET" ||
            uri.scheme != "https" ||
            uri.host.isNullOrBlank() ||
            uri.userInfo != null ||
            uri.port !in listOf(-1, 443) ||
            uri.query != null ||
            uri.fragment != null
        ) return null

        val path = uri.encodedPath ?: return null
        // Example: "/__maodou/fonts/inter-4.1/inter_bold.ttf" is stripped to "inter_bold.ttf" and
        // maps to R.font.inter_bold. Any unknown name under the prefix gives null.
        val resourceId = if (path == RoundedFontPath) {
            R.font.sf_pro_rounded_bold
        } else {
            if (!path.startsWith(Prefix)) return null
            resources[path.removePrefix(Prefix)] ?: return null
        }
        // A new resource stream is opened on each call. The max-age of 31536000 seconds is one
        // year, and the response is marked immutable.
        return WebResourceResponse(
            if (path == RoundedFontPath) "font/otf" else "font/ttf",
            null,
            200,
            "OK",
            mapOf("Cache-Control" to "public, max-age=31536000, immutable"),
            context.resources.openRawResource(resourceId),
        )
    }

    fun install(view: WebView) {
        // A page with a null or non-HTTPS URL gets no script.
        if (view.url?.startsWith("https://") != true) return
        // Failures while reading the asset or evaluating the script are caught and ignored, so
        // neither escapes install.
        runCatching {
            view.evaluateJavascript(script(view.context), null)
        }
    }

    fun script(context: Context): String {
        // Reads the whole asset on every call, and use closes the reader afterwards.
        return context.assets.open("maodou_web_fonts.js").bufferedReader().use { it.readText() }
    }

    fun dashboardScript(context: Context): String {
        // Puts the line that sets window.__maodouDashboardSpeedFont ahead of the shared script's
        // code.
        return "window.__maodouDashboardSpeedFont = true;\n" + script(context)
    }
}
