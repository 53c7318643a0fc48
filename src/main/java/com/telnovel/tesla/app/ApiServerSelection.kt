package com.telnovel.tesla.app

import android.content.Context

/**
 * The API server the app talks to: production or test, chosen on the Debug page and kept in
 * preferences. The system property maodou.api.baseUrl, when set, points both base URLs at one
 * server instead (the stand-in backend in stubs/backend).
 */
object ApiServerSelection {
    private const val PreferencesName = "maodou_api_server"
    private const val TestServerKey = "test_server"

    internal fun baseUrlOverride(): String? =
        System.getProperty("maodou.api.baseUrl")?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)

    fun isTestServer(context: Context): Boolean = preferences(context).getBoolean(TestServerKey, false)

    /** Returns false when the choice could not be written. */
    fun setTestServer(context: Context, enabled: Boolean): Boolean =
        preferences(context).edit().putBoolean(TestServerKey, enabled).commit()

    fun environmentName(context: Context): String = if (isTestServer(context)) "test" else "production"

    fun coreBaseUrl(context: Context): String =
        baseUrlOverride() ?: if (isTestServer(context)) "https://dev.server.example" else "https://server.example"

    fun teslaBaseUrl(context: Context): String = coreBaseUrl(context)
}
