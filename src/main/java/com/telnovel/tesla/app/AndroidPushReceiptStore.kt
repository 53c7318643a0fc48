/*
 * Persists pending push-notification receipts as one JSON array string in private shared
 * preferences. readAll parses that queue back, and replace overwrites it wholesale.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.SharedPreferences

import com.telnovel.tesla.data.PendingTripNotificationReceipt
import com.telnovel.tesla.data.PushNotificationReceiptStore

import org.json.JSONArray

internal class AndroidPushReceiptStore(
    context: Context,
) : PushNotificationReceiptStore {
    private val preferences = context.getSharedPreferences("maodou_push_receipts", Context.MODE_PRIVATE)

    override fun readAll(): List<PendingTripNotificationReceipt> {
        // Any outer failure, such as stored text that is not a JSON array, yields an empty list.
        return runCatching {
            val array = JSONArray(preferences.getString("queue", "[]"))
            // Entries that fail to parse are skipped instead of discarding the whole queue.
            (0 until array.length()).mapNotNull { index ->
                runCatching {
                    val item = array.getJSONObject(index)
                    PendingTripNotificationReceipt(
                        deliveryId = item.getString("delivery_id"),
                        sessionKey = decodeSession(item),
                    )
                }.getOrNull()
            }
        }.getOrDefault(emptyList())
    }

    override fun replace(receipts: List<PendingTripNotificationReceipt>) {
        val array = JSONArray()
        // Only the last 100 receipts are kept; for example, 130 receipts store entries 31 to 130.
        receipts.takeLast(100).forEach { receipt ->
            array.put(encodeSession(receipt.sessionKey).put("delivery_id", receipt.deliveryId))
        }
        // apply commits asynchronously, so this returns before the write reaches disk.
        preferences.edit().putString("queue", array.toString()).apply()
    }
}
