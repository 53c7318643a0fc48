/*
 * Carries a reason code that also serves as the exception message.
 */
package com.telnovel.tesla.data

class PushNotificationPreferenceException(
    val reasonCode: String,
) : IllegalStateException(reasonCode)
