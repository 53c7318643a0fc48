package com.telnovel.tesla.app

import com.telnovel.tesla.model.BatteryStatus
import com.telnovel.tesla.network.BatteryJsonCodec
import com.telnovel.tesla.network.JsonDecodeResult

import org.json.JSONObject

internal fun decodeHomeBatteryStatus(
    message: JSONObject,
    expectedVin: String,
): BatteryStatus? {
    val battery = message.optJSONObject("battery") ?: return null
    // Wraps the bare battery object in an ok envelope so the shared status codec can decode it.
    val payload = JSONObject()
        .put("ok", true)
        .put("battery", battery)
        .toString()
    // A status for another VIN is dropped; the VIN comparison ignores case.
    return when (val decoded = BatteryJsonCodec.decodeStatus(payload)) {
        is JsonDecodeResult.Failure -> null
        is JsonDecodeResult.Success ->
            decoded.value.takeIf { it.vin.equals(expectedVin, ignoreCase = true) }
    }
}

internal fun decodeHomeSignalPatch(patch: JSONObject?): Map<String, Boolean?> {
    val decoded = linkedMapOf<String, Boolean?>()
    listOf("leftTurnSignalActive", "rightTurnSignalActive").forEach { field ->
        if (patch?.has(field) == true) {
            val value = patch.opt(field)
            // An explicit null is kept as a null entry, while absent or non-boolean fields are
            // left out of the map.
            if (value == JSONObject.NULL || value is Boolean) {
                decoded[field] = value as? Boolean
            }
        }
    }
    return decoded
}

internal fun decodeHomeVehiclePresentationPatch(patch: JSONObject?): Map<String, Any?> {
    val decoded = linkedMapOf<String, Any?>()
    // Numbers count only when exactly 0 or 1; other values are skipped.
    vehicleRealtimePresentationFields.forEach { field ->
        when (val value = patch?.opt(field)) {
            is Boolean -> decoded[field] = value
            is Number -> when (value.toDouble()) {
                0.0 -> decoded[field] = false
                1.0 -> decoded[field] = true
            }
        }
    }
    vehicleRealtimeClimateTemperatureFields.forEach { field ->
        val temperature = (patch?.opt(field) as? Number)
            ?.toDouble()
            ?.takeIf { it.isFinite() }
        // NaN and infinite values are dropped.
        if (temperature != null) {
            decoded[field] = temperature
        }
    }
    return decoded
}

/**
 * For example, attempt 0 waits 1s and attempt 3 waits 10s; attempts above 5 stay at 30s, and
 * negative attempts wait 1s.
 */
internal fun homeRealtimeReconnectDelayMilliseconds(attempt: Int): Long =
    listOf(1_000L, 2_000L, 5_000L, 10_000L, 20_000L, 30_000L)[attempt.coerceIn(0, 5)]
