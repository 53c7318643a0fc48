package com.telnovel.tesla.app

import org.json.JSONObject

internal object UmengPushPayload {
    const val IntentExtra = "com.telnovel.tesla.push.payload"

    private const val MaxPayloadLength = 16 * 1024
    /**
     * Only these keys survive encoding and decoding; every other key in the push extras is
     * dropped.
     */
    private val fieldNames = setOf("type", "trip_id", "vin", "session_id", "url", "delivery_id")

    fun fields(extra: Map<String, String>?): Map<String, String> = buildMap {
        (extra ?: emptyMap()).forEach { (key, value) -> if (key in fieldNames) put(key, value) }
    }

    fun encode(extra: Map<String, String>?): String = JSONObject(fields(extra)).toString()

    fun decode(raw: String?): Map<String, String>? {
        // Reject null, blank or oversized input before parsing. The limit is 16 * 1024 = 16384
        // characters.
        if (raw.isNullOrBlank() || raw.length > MaxPayloadLength) return null
        return runCatching {
            val json = JSONObject(raw)
            // Malformed JSON yields null. Non-string values are skipped, so a numeric "trip_id" is
            // absent.
            fieldNames.mapNotNull { key -> (json.opt(key) as? String)?.let { key to it } }.toMap()
        }.getOrNull()
    }

    /**
     * Returns null when decoding fails; otherwise the contract decides validity.
     */
    fun parse(raw: String?): ValidatedPushNotification? = decode(raw)?.let(PushNotificationContract::parse)
}
