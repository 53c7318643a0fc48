// Stand-in for MapLibre Android's HTTP settings (see org/maplibre/android/MapLibre.kt): keeps the client; the stand-in
// map fetches nothing with it.
package org.maplibre.android.module.http

import okhttp3.OkHttpClient

object HttpRequestUtil {
    var client: OkHttpClient? = null
        private set
    var printRequestUrlOnFailure = true
        private set

    @JvmStatic
    fun setOkHttpClient(client: OkHttpClient?) { this.client = client }

    @JvmStatic
    fun setPrintRequestUrlOnFailure(enabled: Boolean) { printRequestUrlOnFailure = enabled }
}
