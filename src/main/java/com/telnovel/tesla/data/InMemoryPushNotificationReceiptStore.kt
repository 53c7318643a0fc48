/*
 * Holds push notification receipts in memory only; replace drops duplicates by session key and
 * delivery id, keeping each first occurrence.
 */
package com.telnovel.tesla.data

class InMemoryPushNotificationReceiptStore : PushNotificationReceiptStore {
    private var value: List<PendingTripNotificationReceipt> = emptyList()

    override fun readAll(): List<PendingTripNotificationReceipt> = value

    override fun replace(receipts: List<PendingTripNotificationReceipt>) {
        value = receipts.distinctBy { it.sessionKey to it.deliveryId }
    }
}
