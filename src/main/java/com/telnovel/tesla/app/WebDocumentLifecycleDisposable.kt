/*
 * Ends a Compose disposable effect for a WebView: dispose unregisters the lifecycle observer,
 * pauses the view, then flushes the shared cookie store.
 */
package com.telnovel.tesla.app

import android.webkit.CookieManager
import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class WebDocumentLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val view: WebView
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        view.onPause()
        // Flushing writes in-memory cookies to persistent storage before the view goes away.
        CookieManager.getInstance().flush()
    }
}
