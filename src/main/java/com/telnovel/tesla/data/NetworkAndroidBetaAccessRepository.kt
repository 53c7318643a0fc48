/*
 * Tracks Android beta access as a state flow, refreshed or activated through a remote call under a
 * mutex so only one request runs at a time. Each request sends the installation's public key, key
 * id and app version, checks the JSON reply, then saves a lease to the cache, clears it, or leaves
 * it alone. If the network fails during a status refresh, a cached lease that still allows offline
 * use keeps access granted.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.network.CoreEndpoints
import com.telnovel.tesla.network.InstallationPublicIdentity
import com.telnovel.tesla.network.TeslaApiExecutor
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal class NetworkAndroidBetaAccessRepository(
    private val client: TeslaApiExecutor,
    private val identity: InstallationPublicIdentity,
    private val appVersion: String,
    private val cache: AndroidBetaAccessCache,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val uptime: () -> Long,
) {
    // Serialises refresh and activate so their state and cache writes never interleave.
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(AndroidBetaAccessState())
    val state: StateFlow<AndroidBetaAccessState> = mutableState.asStateFlow()

    suspend fun refresh() = request(null)

    suspend fun activate(code: String) = request(code.trim())

    private suspend fun request(code: String?) {
        mutex.withLock {
            // Keeps the previous allowed and reason values while loading.
            mutableState.value = mutableState.value.copy(loading = true)
            try {
                val base = mapOf(
                    "device_auth_public_key" to identity.publicKeyBase64Url,
                    "device_auth_key_id" to identity.keyId,
                    "appVersion" to appVersion,
                )
                // With no code this hits the status endpoint with no body. With a code it hits the
                // activate endpoint with a JSON body holding the code and appVersion.
                val response = client.execute(
                    if (code == null) CoreEndpoints.androidBetaStatus else CoreEndpoints.androidBetaActivate,
                    base,
                    code?.let { JSONObject().put("code", it).put("appVersion", appVersion).toString() },
                )
                // 5xx replies, and 429 on a status refresh, become IOException so they reach the
                // offline fallback. A 429 on activate is parsed as an error reply instead.
                if (response.statusCode >= 500) {
                    throw IOException("beta_service_unavailable")
                }
                if (code == null && response.statusCode == 429) {
                    throw IOException("beta_rate_limited")
                }
                val json = JSONObject(response.bodyUtf8)
                // ok must be exactly Boolean true. A failed refresh clears the cache. A failed
                // activate clears it only on 401 and otherwise keeps any existing lease.
                if (response.statusCode !in 200..299 || json.opt("ok") != true) {
                    if (code == null || response.statusCode == 401)
                        cache.clear()
                    mutableState.value = AndroidBetaAccessState(
                        loading = false,
                        reason = json.optString("error", "beta_service_unavailable"),
                    )
                    return
                }
                // A failed require throws IllegalArgumentException, which the last catch handles
                // by clearing the cache.
                require(json.opt("allowed") is Boolean && json.opt("enabled") is Boolean)
                val allowed = json.getBoolean("allowed")
                val enabled = json.getBoolean("enabled")
                val now = clock()
                if (allowed) {
                    // Allowed but not enabled gives no expiry, so the grace cap sets the lease
                    // end. If expiresAt is three days ahead, validUntil is still now + 86,400,000.
                    val expiryMillis = if (enabled)
                        Instant.parse(json.getString("expiresAt")).toEpochMilli()
                    else Long.MAX_VALUE
                    if (enabled)
                        require(json.getString("deviceId") == identity.keyId)
                    require(expiryMillis > now)
                    // The cached lease never outlives the offline grace window.
                    cache.save(
                        AndroidBetaLease(
                            validatedAt = now,
                            validatedUptime = uptime(),
                            validUntil = minOf(expiryMillis, now + OfflineGraceMillis),
                        ),
                    )
                } else {
                    cache.clear()
                }
                mutableState.value = AndroidBetaAccessState(
                    loading = false,
                    allowed = allowed,
                    reason = json.getString("reason"),
                )
            } catch (error: CancellationException) {
                // Rethrown so cancellation stops the coroutine instead of being shown as an
                // outage.
                throw error
            } catch (error: IOException) {
                val lease = cache.load()
                // Only a refresh may fall back to the cached lease; a failed activate always
                // reports unavailable.
                val offline = code == null && lease != null && lease.allowsOffline(clock(), uptime())
                mutableState.value = AndroidBetaAccessState(
                    loading = false,
                    allowed = offline,
                    reason = if (offline) "offline" else "beta_service_unavailable",
                    offline = offline,
                )
            } catch (_: Exception) {
                // Covers bad JSON and failed checks, dropping any lease rather than trusting a
                // malformed reply.
                cache.clear()
                mutableState.value = AndroidBetaAccessState(
                    loading = false,
                    reason = "beta_service_unavailable",
                )
            }
        }
    }

    companion object {
        /**
         * One day: 24 × 60 × 60 × 1,000 = 86,400,000 ms.
         */
        const val OfflineGraceMillis: Long = 24L * 60L * 60L * 1_000L
    }
}
