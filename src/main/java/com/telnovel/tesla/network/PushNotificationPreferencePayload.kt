/*
 * Holds the single decoded flag saying whether push notifications are enabled.
 */
package com.telnovel.tesla.network

data class PushNotificationPreferencePayload(val enabled: Boolean)
