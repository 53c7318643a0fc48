/*
 * Remembers up to 32 recent notifications, keyed by the owner's fields and a lowercased session
 * id, and reports whether each one is new.
 */
package com.telnovel.tesla.app

import java.util.LinkedHashSet
import java.util.Locale

/** Deduplicates notifications per vehicle identity and session. */
internal class HomeChargingNotificationHistory {
    private data class Event(
        val environment: String,
        val issuer: String,
        val subject: String,
        val vin: String,
        val id: String,
    )

    private val seen = LinkedHashSet<Event>()

    fun record(owner: HomeControlOwner, sessionId: String?): Boolean {
        /**
         * Without a session id nothing is stored and the notification always counts as new; "ABC"
         * and "abc" count as one id.
         */
        val id = sessionId?.lowercase(Locale.ROOT) ?: return true
        val event = Event(
            environment = owner.environment,
            issuer = owner.issuer,
            subject = owner.subject,
            vin = owner.vin,
            id = id,
        )
        if (!seen.add(event)) return false
        /**
         * Insertion order means that when a 33rd distinct event arrives, the oldest entry is
         * evicted.
         */
        if (seen.size > NotificationHistoryLimit) seen.remove(seen.first())
        return true
    }

    private companion object {
        private const val NotificationHistoryLimit = 32
    }
}
