package com.telnovel.tesla.app

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.telnovel.tesla.ui.parity.IosToastCenter

/**
 * Exposes a single one-way toast method to page scripts; nothing is returned to the page.
 */
internal class ShareMembershipJavascriptBridge {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * WebView calls this off the main thread, so the toast is posted to the main looper.
     */
    @JavascriptInterface
    fun showToast(message: String?) {
        // Null or whitespace-only messages show no toast.
        val text = message?.trim().orEmpty()
        if (text.isNotEmpty()) mainHandler.post { IosToastCenter.show(text) }
    }
}
