/*
 * Reads all pending trip receipts and replaces the stored list as a whole.
 */
package com.telnovel.tesla.data

interface PushNotificationReceiptStore {
    fun readAll(): List<PendingTripNotificationReceipt>

    fun replace(receipts: List<PendingTripNotificationReceipt>)
}
