/*
 * Carries the ok flag decoded from a push notification receipt reply.
 */
package com.telnovel.tesla.network

data class PushNotificationReceiptResponse(val ok: Boolean)
