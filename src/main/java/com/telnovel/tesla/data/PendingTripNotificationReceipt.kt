/*
 * Pairs a delivery id with a session key; construction throws IllegalArgumentException unless the
 * id is 64 lowercase hex characters.
 */
package com.telnovel.tesla.data

data class PendingTripNotificationReceipt(
    val deliveryId: String,
    val sessionKey: PushNotificationPreferenceSessionKey,
) {
    init {
        require(deliveryId.matches(DELIVERY_ID)) { "deliveryId must be a lowercase SHA-256 hex value" }
    }

    companion object {
        private val DELIVERY_ID = Regex("^[0-9a-f]{64}$")
    }
}
