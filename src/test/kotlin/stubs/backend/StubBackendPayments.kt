package stubs.backend

import java.time.Duration
import java.time.Instant

/** Test-only: the billing stand-in answers unpaid; this marks a phone or car-account user paid. */
fun StubBackend.markPaid(userId: String, until: Instant = Instant.now().plus(Duration.ofDays(365))) {
    synchronized(store) { store.paidUntil[userId] = until }
}

/** Test-only: a paid WeChat auto-renew contract for the user, as after a successful signing; returns its contract code. */
fun StubBackend.markSubscribed(userId: String, productId: String): String {
    markPaid(userId)
    val code = "SC" + store.hexToken(30)
    synchronized(store) {
        store.subscriptions += org.json.JSONObject().put("code", code).put("owner", userId).put("productId", productId).put("status", "ACTIVE")
            .put("cancelRequested", false).put("nextChargeAt", Instant.now().plus(Duration.ofDays(30)).toString())
    }
    return code
}
