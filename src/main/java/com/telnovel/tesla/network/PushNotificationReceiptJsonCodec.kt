/*
 * Decodes a JSON object whose required boolean ok becomes the receipt response.
 */
package com.telnovel.tesla.network

object PushNotificationReceiptJsonCodec {
    fun decode(json: String): JsonDecodeResult<PushNotificationReceiptResponse> = decodeObject(json) { root ->
        PushNotificationReceiptResponse(ok = root.requiredBoolean("ok"))
    }
}
