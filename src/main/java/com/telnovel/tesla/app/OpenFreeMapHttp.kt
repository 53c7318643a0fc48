/*
 * Routes MapLibre's HTTP traffic through one shared OkHttp client that forwards only accepted
 * OpenFreeMap requests, and counts active map views so requests fail once none remain.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.BuildConfig
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import org.maplibre.android.module.http.HttpRequestUtil

internal object OpenFreeMapHttp {
    private var registered = false
    private val activeViews = AtomicInteger()
    private val userAgent = "ModelDash/${BuildConfig.VERSION_NAME.substringBefore('-')} (+https://dash-app.example)"
    /**
     * Redirects are off because OkHttp follows them below application interceptors, so a redirect
     * target would skip the URL check.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor { chain ->
            val request = openFreeMapRequest(chain.request(), userAgent)
            // Fails the call with an IOException when no view is active or openFreeMapRequest
            // rejects it.
            if (activeViews.get() == 0 || request == null) throw IOException("Map resource unavailable")
            chain.proceed(request)
        }
        .build()

    fun start() {
        if (!registered) {
            HttpRequestUtil.setOkHttpClient(client)
            HttpRequestUtil.setPrintRequestUrlOnFailure(false)
            registered = true
        }
        activeViews.incrementAndGet()
    }

    fun stop() {
        // When the last view stops, calls still queued or running are cancelled.
        if (activeViews.decrementAndGet() == 0) client.dispatcher.cancelAll()
    }
}
