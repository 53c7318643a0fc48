/*
 * Keeps a stored queue of push-notification click receipts and reports them to the
 * trip-push-clicked endpoint. `enqueue` normalizes the delivery id and appends a pending receipt
 * by reading and rewriting the whole store. `retry` works through one session's receipts in store
 * order, one at a time. `send` sorts each HTTP outcome into confirmed, permanently rejected or
 * retry-later. `retry` then drops the receipt for the first two outcomes and stops on the third.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.network.PushNotificationReceiptJsonCodec
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class NetworkPushNotificationReceiptRepository(
    private val client: TeslaApiExecutor,
    private val store: PushNotificationReceiptStore
) {
    fun enqueue(
        sessionKey: PushNotificationPreferenceSessionKey,
        deliveryId: String
    ): Boolean {
        // If building the receipt throws, enqueue returns false and the store is left unchanged.
        val receipt = runCatching {
            PendingTripNotificationReceipt(
                deliveryId = deliveryId.trim().lowercase(),
                sessionKey = sessionKey
            )
        }.getOrNull() ?: return false
        // Duplicate delivery ids are not filtered, so enqueuing the same id twice stores two
        // receipts.
        val current = store.readAll()
        store.replace(current + receipt)
        return true
    }

    suspend fun retry(sessionKey: PushNotificationPreferenceSessionKey) {
        while (true) {
            // The store is re-read on every pass, so the loop ends once no receipt for this
            // session remains.
            val receipt = store.readAll().firstOrNull { it.sessionKey == sessionKey } ?: return
            when (send(receipt.deliveryId)) {
                ReceiptAttempt.CONFIRMED,
                ReceiptAttempt.TERMINAL_REJECTION ->
                    store.replace(store.readAll().filterNot { it == receipt })
                // Stopping at the first deferred receipt leaves it and any later ones for the next
                // retry call.
                ReceiptAttempt.RETRY_LATER -> return
            }
        }
    }

    private suspend fun send(deliveryId: String): ReceiptAttempt {
        // runCatching also catches coroutine cancellation, so the handler rethrows
        // CancellationException and maps only other failures to RETRY_LATER.
        return runCatching {
            val response = client.execute(
                TeslaEndpoints.tripPushClicked,
                body = JSONObject().put("delivery_id", deliveryId).toString()
            )
            when {
                // The server rejects these receipts permanently; retrying won't help.
                response.statusCode == 400 || response.statusCode == 403 ->
                    ReceiptAttempt.TERMINAL_REJECTION
                // This check comes after the 400/403 check, so those codes are dropped rather than
                // retried, while a 500 is kept for later.
                response.statusCode !in 200..299 -> ReceiptAttempt.RETRY_LATER
                // A 2xx response whose body does not decode counts as RETRY_LATER, not CONFIRMED.
                PushNotificationReceiptJsonCodec.decode(response.bodyUtf8) is JsonDecodeResult.Success ->
                    ReceiptAttempt.CONFIRMED
                else -> ReceiptAttempt.RETRY_LATER
            }
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            ReceiptAttempt.RETRY_LATER
        }
    }

    private enum class ReceiptAttempt {
        CONFIRMED,
        TERMINAL_REJECTION,
        RETRY_LATER
    }
}
