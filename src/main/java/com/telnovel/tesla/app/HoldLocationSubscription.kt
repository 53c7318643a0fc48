/*
 * Keeps a location data subscription open for the lifetime of the calling coroutine.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.ThemeDataSubscriptionCoordinator
import com.telnovel.tesla.model.ThemeDataRequirement
import kotlinx.coroutines.awaitCancellation

internal suspend fun holdLocationSubscription(
    subscriptions: ThemeDataSubscriptionCoordinator,
) {
    val subscription = subscriptions.subscribe(setOf(ThemeDataRequirement.LOCATION))
    try {
        // Never returns normally, so the finally block closes the subscription once the coroutine
        // is cancelled.
        awaitCancellation()
    } finally {
        subscription.close()
    }
}
