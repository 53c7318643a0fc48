/*
 * Carries a push notification's type, optional route, optional delivery id and foreground policy.
 */
package com.telnovel.tesla.app

internal data class ValidatedPushNotification(
    val type: PushNotificationType,
    val route: AppRoute?,
    val deliveryId: String? = null,
    val foregroundPolicy: ForegroundNotificationPolicy = ForegroundNotificationPolicy.DISPLAY,
)
