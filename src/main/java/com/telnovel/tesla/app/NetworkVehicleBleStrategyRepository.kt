/*
 * Builds the Android BLE recovery strategy for a VIN from a per-VIN SharedPreferences cache and a
 * server request. load first reads the cache through cached. If a client exists, it then asks the
 * server; a valid reply is decoded, written back to the cache and returned. Any failure other than
 * cancellation leaves the cached value in place. Both paths pass the JSON through
 * decodeTeslaBleRequestStrategy, which reads each setting in seconds, range-checks it through
 * optMilliseconds and converts it to milliseconds, falling back to a default when it is out of
 * range.
 */
package com.telnovel.tesla.app

import android.content.Context

import com.telnovel.tesla.network.CoreEndpoints
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.vehicleble.TeslaBleRecoveryStrategy

import java.util.concurrent.CancellationException

import org.json.JSONObject

/** Loads vehicle-specific Android BLE parameters and silently falls back to the cached strategy. */
internal class NetworkVehicleBleStrategyRepository(
    context: Context,
    private val client: TeslaApiExecutor?,
) {
    /**
     * The preferences file name includes the environment name, so a strategy cached for one API
     * server is never read under another.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        "tesla_ble_strategy_android_v2_${ApiServerSelection.environmentName(context)}",
        Context.MODE_PRIVATE,
    )

    /**
     * Returns null when nothing is stored, when the stored JSON is not for android and this VIN
     * (compared ignoring case), or when parsing throws; runCatching turns each of these failures
     * into null.
     */
    fun cached(vin: String): TeslaBleRecoveryStrategy? = runCatching {
        val wrapper = JSONObject(preferences.getString(vin, null) ?: return null)
        require(wrapper.optString("platform") == "android" && wrapper.optString("vin").equals(vin, true))
        // Settings may sit under a nested config object or directly on the wrapper itself.
        val config = wrapper.optJSONObject("config") ?: wrapper
        decodeTeslaBleRequestStrategy(config).copy(
            strategyId = wrapper.optString("strategyId", "android-cached"),
            source = "cache",
            modelYear = wrapper.optInt("modelYear", 0),
        )
    }.getOrNull()

    suspend fun load(vin: String): TeslaBleRecoveryStrategy? {
        // The cached value stays the answer when there is no client or when the request fails.
        var result = cached(vin)
        val client = client ?: return result
        try {
            val response = client.execute(
                CoreEndpoints.teslaBleStrategy,
                mapOf("vin" to vin, "platform" to "android"),
            )
            // Each require throws IllegalArgumentException, which the generic catch below turns
            // into keeping the cached strategy.
            require(response.statusCode in 200..299)
            val wrapper = JSONObject(response.bodyUtf8)
            require(wrapper.optBoolean("ok", true))
            require(wrapper.optString("platform") == "android")
            require(wrapper.optString("vin").equals(vin, true))
            val config = wrapper.optJSONObject("config") ?: wrapper
            val strategy = decodeTeslaBleRequestStrategy(config).copy(
                strategyId = wrapper.optString("strategyId", "android-server"),
                source = wrapper.optString("source", "server"),
                modelYear = wrapper.optInt("modelYear", 0),
            )
            // The whole wrapper is stored, so cached later decodes it the same way but labels it
            // with source cache.
            preferences.edit().putString(vin, wrapper.toString()).apply()
            result = strategy
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine stops instead of quietly
            // returning the cache.
            throw error
        } catch (_: Exception) {
            // Keep the cached strategy.
        }
        return result
    }
}

fun decodeTeslaBleRequestStrategy(config: JSONObject): TeslaBleRecoveryStrategy {
    val defaults = TeslaBleRecoveryStrategy()
    // A single watchdogTimeout value, 5000 ms by default, is the fallback for both the driving and
    // idle timeouts, so either one can be overridden on its own.
    val watchdog = config.optMilliseconds("watchdogTimeout", 5000L, 1.0, 60.0)
    return TeslaBleRecoveryStrategy(
        recoveryReconnectDelayMilliseconds = config.optMilliseconds(
            "recoveryReconnectDelay",
            defaults.recoveryReconnectDelayMilliseconds,
            0.0,
            10.0,
        ),
        watchdogDrivingTimeoutMilliseconds = config.optMilliseconds(
            "watchdogDrivingTimeout",
            watchdog,
            1.0,
            60.0,
        ),
        watchdogIdleTimeoutMilliseconds = config.optMilliseconds(
            "watchdogIdleTimeout",
            watchdog,
            1.0,
            60.0,
        ),
        sessionPollingStartCooldownMilliseconds = config.optMilliseconds(
            "sessionPollingStartCooldown",
            defaults.sessionPollingStartCooldownMilliseconds,
            0.0,
            10.0,
        ),
        normalPollDelayMilliseconds = config.optMilliseconds(
            "normalPollDelay",
            defaults.normalPollDelayMilliseconds,
            0.05,
            5.0,
        ),
        slowPollDelayMilliseconds = config.optMilliseconds(
            "slowPollDelay",
            defaults.slowPollDelayMilliseconds,
            0.05,
            10.0,
        ),
        andGateTimeoutMilliseconds = config.optMilliseconds(
            "andGateTimeout",
            defaults.andGateTimeoutMilliseconds,
            1.0,
            60.0,
        ),
        andGateRetryDelayMilliseconds = config.optMilliseconds(
            "andGateRetryDelay",
            defaults.andGateRetryDelayMilliseconds,
            0.0,
            10.0,
        ),
        warmupDurationMilliseconds = config.optMilliseconds(
            "warmupDuration",
            defaults.warmupDurationMilliseconds,
            0.0,
            300.0,
        ),
        lowSpeedThresholdKmh = config.optDouble("lowSpeedThresholdKmh", Double.NaN)
            .takeIf(Double::isFinite)
            ?.takeIf { it in 0.0..200.0 }
            ?: defaults.lowSpeedThresholdKmh,
    )
}

private fun JSONObject.optMilliseconds(
    name: String,
    fallback: Long,
    minimumSeconds: Double,
    maximumSeconds: Double,
): Long {
    val seconds = optDouble(name, Double.NaN)
    // Bounds are inclusive. Missing, non-numeric, infinite or out-of-range values all give the
    // fallback. For example, a normalPollDelay of 0.04 is below 0.05 and is rejected, while 2.5
    // becomes 2500 ms.
    if (!seconds.isFinite() || seconds < minimumSeconds || seconds > maximumSeconds) return fallback
    // toLong truncates, so 0.0015 seconds gives 1 ms.
    return (seconds * 1000.0).toLong()
}
