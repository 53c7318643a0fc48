/*
 * Builds the repository that checks beta access for this installation, with everything scoped to
 * the selected API server environment. It loads or creates the installation credential and stores
 * the lease in environment-specific SharedPreferences. It also builds a signed client whose
 * requests carry the credential's key id. All of these go into NetworkAndroidBetaAccessRepository,
 * with elapsedRealtime as its uptime source.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.os.SystemClock
import com.telnovel.tesla.data.AndroidBetaAccessCache
import com.telnovel.tesla.data.AndroidBetaLease
import com.telnovel.tesla.data.NetworkAndroidBetaAccessRepository
import com.telnovel.tesla.network.AndroidInstallationCredentialStore
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.SignedCoreApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity

internal object AndroidBetaRuntime {
    fun create(context: Context): NetworkAndroidBetaAccessRepository {
        val application = context.applicationContext
        val environment = ApiServerSelection.environmentName(application)
        val credential = AndroidInstallationCredentialStore(environment).getOrCreate()
        val preferences = application.getSharedPreferences("maodou_android_beta_$environment", Context.MODE_PRIVATE)
        val cache = object : AndroidBetaAccessCache {
            override fun load(): AndroidBetaLease? {
                // A lease counts only if it was saved under the current credential's key id. Any
                // other stored lease reads as absent. Missing numbers default to 0.
                if (preferences.getString("key_id", null) != credential.keyId) return null
                return AndroidBetaLease(
                    preferences.getLong("validated_at", 0),
                    preferences.getLong("validated_uptime", 0),
                    preferences.getLong("valid_until", 0),
                )
            }

            override fun save(lease: AndroidBetaLease?) {
                // Saving null wipes the cached lease instead of storing empty values.
                if (lease == null) return clear()
                preferences.edit()
                    .putString("key_id", credential.keyId)
                    .putLong("validated_at", lease.validatedAt)
                    .putLong("validated_uptime", lease.validatedUptime)
                    .putLong("valid_until", lease.validUntil)
                    .apply()
            }

            override fun clear() {
                // Removes every key in this environment's preferences file, key_id included.
                preferences.edit().clear().apply()
            }
        }
        val client = SignedCoreApiClient(
            environment = ApiEnvironment(ApiServerSelection.coreBaseUrl(application), ApiServerSelection.teslaBaseUrl(application)),
            signer = AndroidInstallationRequestSigner(credential),
            transport = UrlConnectionHttpTransport(5000, 5000, followRedirects = false),
            extraFields = mapOf("X-Device-ID" to credential.keyId, "X-Platform" to "android"),
        )
        return NetworkAndroidBetaAccessRepository(
            client = client,
            identity = credential.publicIdentity(),
            appVersion = "1.5.0 (10505)",
            cache = cache,
            uptime = SystemClock::elapsedRealtime,
        )
    }
}
