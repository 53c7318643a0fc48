/*
 * Asks for a charging notification's price editor once the carousel rests on the charging card,
 * and records which notification's editor was opened.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

private suspend fun openChargingNotificationPrice(
    chargingNotification: HomeChargingNotification?,
    pricingCanPresent: Boolean,
    notificationLifecycle: Lifecycle,
    carouselState: PagerState,
    chargingCardIndex: Int,
    onHomeChargingNotification: (HomeChargingNotificationAction) -> Boolean,
    notificationPriceEditorId: MutableState<Long?>,
) {
    val notification = chargingNotification ?: return
    if (!pricingCanPresent) return
    // Because && short-circuits, OpenPrice is sent only when the card has settled and no scroll is
    // running, and a false reply leaves the editor id unchanged.
    notificationLifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        // Only opens the price editor once the charging card has settled in the carousel.
        if (
            carouselState.settledPage == chargingCardIndex &&
            !carouselState.isScrollInProgress &&
            onHomeChargingNotification(HomeChargingNotificationAction.OpenPrice(notification.id))
        ) {
            // The notification id is stored as the editor's target, replacing any earlier id.
            notificationPriceEditorId.value = notification.id
        }
    }
}
