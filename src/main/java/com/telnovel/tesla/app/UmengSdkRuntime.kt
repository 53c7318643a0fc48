package com.telnovel.tesla.app

import android.app.Application
import android.content.Context
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.telnovel.tesla.model.AppDiagnostics

object UmengSdkRuntime {
    private const val Tag = "MaodouUmeng"
    private const val AppKey = "UMENG_APP_KEY_PLACEHOLDER"
    private const val MessageSecret = "UMENG_MESSAGE_SECRET_PLACEHOLDER"
    private const val Channel = "maodou"
    private const val AnalyticsIngestKey = "ANALYTICS_INGEST_KEY_PLACEHOLDER"
    private var preInitialized = false
    private var initialized = false

    /**
     * Order matters. Pre-init runs without consent. Full init and flushing queued analytics happen
     * only once consent allows initialize to succeed.
     */
    fun start(application: Application) {
        AnalyticsRuntime.initialize(application)
        // The events endpoint follows the selected server; nothing is sent before consent.
        AnalyticsRuntime.configure(
            application,
            (ApiServerSelection.baseUrlOverride()
                ?: if (ApiServerSelection.isTestServer(application)) "https://dev.example" else "https://app.example") + "/v1/events",
            AnalyticsIngestKey,
            ApiServerSelection.environmentName(application),
        )
        preInitialize(application)
        val ready = initialize(application)
        UmengPushRuntime.initialize(application)
        if (ready) {
            UmengAnalyticsRuntime.updateCommonContext(application, null)
            AnalyticsRuntime.flushPending()
        }
    }

    @Synchronized
    fun preInitialize(application: Application): Boolean {
        // With a blank key nothing is configured and the flag stays false.
        if (AppKey.isBlank()) return false
        if (preInitialized) return true
        return runCatching {
            // Device-identifier collection is switched off before preInit so the SDK starts with
            // it disabled.
            UMConfigure.enableImeiCollection(false)
            UMConfigure.enableImsiCollection(false)
            UMConfigure.enableIccidCollection(false)
            UMConfigure.enableWiFiMacCollection(false)
            UMConfigure.enableAplCollection(false)
            UMConfigure.setLogEnabled(false)
            UMConfigure.preInit(application, AppKey, Channel)
            preInitialized = true
            true
        }.getOrElse { error ->
            AppDiagnostics.w(Tag, "Common SDK pre-initialization failed")
            false
        }
    }

    @Synchronized
    fun initialize(application: Application): Boolean {
        // Consent is checked before the cached flag, so every call re-verifies the current policy.
        if (!AndroidLegalConsentStore(application).hasAcceptedCurrentPolicy()) return false
        if (initialized) return true
        if (!preInitialize(application)) return false
        return runCatching {
            UMConfigure.submitPolicyGrantResult(application, true)
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
            // Leaves uncaught exceptions to other handlers rather than the SDK.
            MobclickAgent.setCatchUncaughtExceptions(false)
            UMConfigure.init(
                application,
                AppKey,
                Channel,
                UMConfigure.DEVICE_TYPE_PHONE,
                MessageSecret.ifBlank { null },
            )
            initialized = true
            true
        }.getOrElse { error ->
            AppDiagnostics.w(Tag, "Common SDK initialization failed")
            false
        }
    }

    /**
     * Needs both a completed init and still-current consent, so revoked consent stops reporting.
     */
    fun canReport(context: Context): Boolean = initialized && AndroidLegalConsentStore(context).hasAcceptedCurrentPolicy()
}
