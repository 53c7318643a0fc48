/*
 * Decodes a JSON object into a preference payload, requiring both ok and enabled to be booleans
 * but keeping only enabled.
 */
package com.telnovel.tesla.network

object PushNotificationPreferenceJsonCodec {
    fun decode(json: String): JsonDecodeResult<PushNotificationPreferencePayload> = decodeObject(json) { root ->
        root.requiredBoolean("ok")
        PushNotificationPreferencePayload(enabled = root.requiredBoolean("enabled"))
    }
}
