/*
 * Starts Bugly crash reporting at most once per process, and only once the legal consent store
 * reports the current policy accepted. A declined or failed start leaves the initialized flag
 * false, so a later call can try again, while a successful one makes every later call return true
 * at once. Crash reports carry a random installation UUID that is kept in private preferences, and
 * Bugly's own ID and privacy collection are turned off.
 */
package com.telnovel.tesla.app

import android.app.Application
import android.content.Context
import com.tencent.bugly.crashreport.CrashReport
import com.telnovel.tesla.model.AppDiagnostics
import java.util.UUID

/** Bugly reports only after the current legal policy is accepted. */
internal object BuglyCrashRuntime {
    private const val Tag = "MaodouBugly"
    private var initialized = false

    @Synchronized
    fun initialize(application: Application): Boolean {
        if (initialized) return true
        // Returns before touching Bugly or preferences, so nothing is collected without consent.
        if (!AndroidLegalConsentStore(application).hasAcceptedCurrentPolicy()) return false
        return runCatching {
            val context = application.applicationContext
            val preferences = context.getSharedPreferences("maodou_bugly", Context.MODE_PRIVATE)
            // The UUID is made once and saved with a blocking commit; if the commit fails, check
            // throws and the whole call returns false.
            val stableInstallationId = preferences.getString(InstallationIdKey, null)
                ?: UUID.randomUUID().toString().also { generated ->
                    check(
                        preferences.edit()
                            .putString(InstallationIdKey, generated)
                            .commit(),
                    )
                }
            // With maodou.api.baseUrl set, reports go to that server (the stand-in) instead of Bugly's.
            ApiServerSelection.baseUrlOverride()?.let { CrashReport.setServerUrl("$it/rqd/async") }
            // These three calls keep Bugly from gathering its own device identifiers and report
            // the stored installation UUID instead.
            CrashReport.enableObtainId(context, false)
            CrashReport.setCollectPrivacyInfo(context, false)
            CrashReport.setDeviceId(context, stableInstallationId)
            val strategy = CrashReport.UserStrategy(context).apply {
                setAppVersion("1.5.0")
                setAppPackageName("com.telnovel.tesla")
                setAppChannel("production_release")
                setBuglyLogUpload(false)
                setEnableNativeCrashMonitor(true)
                setEnableANRCrashMonitor(true)
            }
            CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy)
            // Success requires Bugly to report back the same app ID that was passed to
            // initCrashReport.
            initialized = CrashReport.getAppID() == "YOUR_BUGLY_APP_ID"
            if (initialized) {
                AppDiagnostics.i(Tag, "Bugly initialized: production_release")
            }
            initialized
        }.onFailure { throwable ->
            AppDiagnostics.e(Tag, "Bugly initialization failed: ${throwable::class.java.simpleName}")
        }.getOrDefault(false)
    }

    private const val InstallationIdKey = "installation_id"
}
