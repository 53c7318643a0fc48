/*
 * Starts app logging, the crash runtime and the Umeng SDK runtime at process start, before any
 * activity. MainActivity repeats the last two calls in showMainApp.
 */
package com.telnovel.tesla

import android.app.Application
import com.telnovel.tesla.app.AndroidAppLogStore
import com.telnovel.tesla.app.BuglyCrashRuntime
import com.telnovel.tesla.app.UmengSdkRuntime

class MaodouApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidAppLogStore.initialize(this)
        BuglyCrashRuntime.initialize(this)
        UmengSdkRuntime.start(this)
    }
}
