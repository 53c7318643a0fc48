package stubs.backend

import java.time.Duration
import java.time.Instant

/** Test-only: the billing stand-in answers unpaid; this marks a phone or car-account user paid. */
fun StubBackend.markPaid(userId: String, until: Instant = Instant.now().plus(Duration.ofDays(365))) {
    synchronized(store) { store.paidUntil[userId] = until }
}
