/*
 * Sends usage data to the Umeng U-App SDK through MobclickAgent, doing nothing when
 * UmengSdkRuntime.canReport refuses. Common properties are registered once and cached against a
 * normalized VIN. Events go through AnalyticsPolicy and get fixed platform keys added. Every SDK
 * call runs inside report, which logs a warning instead of throwing.
 */
package com.telnovel.tesla.app

import android.content.Context
import com.umeng.analytics.MobclickAgent
import com.telnovel.tesla.model.AppDiagnostics
import org.json.JSONObject

object UmengAnalyticsRuntime {
    private var registeredVin: String? = null
    private var commonPropertiesRegistered = false

    @Synchronized
    fun updateCommonContext(
        context: Context,
        vin: String?,
    ) {
        if (!UmengSdkRuntime.canReport(context)) {
            return
        }
        // The VIN is trimmed and uppercased, then kept only if it is exactly 17 digits or letters
        // other than I, O and Q; anything else, such as a 16-character value, becomes null.
        val normalizedVin = vin?.trim()?.uppercase()?.takeIf { it.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$")) }
        // Skips repeat registration for the same normalized VIN, with null matching null; the VIN
        // only decides this, since the payload carries just the version.
        if (commonPropertiesRegistered && normalizedVin == registeredVin) {
            return
        }
        val payload = JSONObject().put("version", "1.5.0")
        val reported = report {
            MobclickAgent.unregisterPreProperty(context, "vin")
            MobclickAgent.unregisterPreProperty(context, "device_id")
            MobclickAgent.registerPreProperties(context.applicationContext, payload)
        }
        // The cache is updated only when no SDK call threw, so a failed registration is retried on
        // the next call.
        if (reported) {
            registeredVin = normalizedVin
            commonPropertiesRegistered = true
        }
    }

    fun trackEvent(
        context: Context,
        event: String,
        attributes: Map<String, String> = emptyMap(),
    ) {
        if (!UmengSdkRuntime.canReport(context)) {
            return
        }
        // A null result from the policy drops the event. The fixed keys below are written after
        // the policy, so they replace any attribute with the same name.
        val values = AnalyticsPolicy.umengAttributes(event, attributes)
            ?.toMutableMap<String, Any>()
            ?: return
        values["platform"] = "android"
        values["environment"] = "production"
        values["build_type"] = "release"
        report { MobclickAgent.onEventObject(context.applicationContext, event, values) }
    }

    fun startPage(context: Context, name: String): Boolean {
        // Returns true only if reporting is allowed and onPageStart did not throw.
        return UmengSdkRuntime.canReport(context) && report { MobclickAgent.onPageStart(name) }
    }

    fun endPage(context: Context, name: String) {
        if (UmengSdkRuntime.canReport(context)) {
            report { MobclickAgent.onPageEnd(name) }
        }
    }

    /**
     * Inline, so the block runs in place; any exception is caught and logged with a fixed message,
     * and the result says whether the block finished.
     */
    private inline fun report(block: () -> Unit): Boolean {
        return runCatching(block)
            .onFailure { AppDiagnostics.w("MaodouAnalytics", "U-App reporting failed") }
            .isSuccess
    }
}
