/*
 * Scrolls the home carousel to the charging card whenever the lifecycle resumes, and reports the
 * notification as focused.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

private suspend fun focusChargingNotification(
    chargingNotification: HomeChargingNotification?,
    homeVisible: Boolean,
    landscape: Boolean,
    notificationLifecycle: Lifecycle,
    carouselState: PagerState,
    chargingCardIndex: Int,
    onHomeChargingNotification: (HomeChargingNotificationAction) -> Boolean,
    finderLocationEntryAllowed: MutableState<Boolean>,
) {
    val notification = chargingNotification ?: return
    // Focusing is skipped when home is hidden, in landscape, or when the notification does not
    // need focus.
    if (!homeVisible || landscape || !notification.needsFocus) return
    // repeatOnLifecycle reruns this block on every resume and suspends until the lifecycle is
    // destroyed.
    notificationLifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        finderLocationEntryAllowed.value = false
        carouselState.scrollToPage(chargingCardIndex)
        onHomeChargingNotification(HomeChargingNotificationAction.Focused(notification.id))
    }
}
