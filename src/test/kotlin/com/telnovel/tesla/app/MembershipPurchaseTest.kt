/*
 * Drives the WeChat membership repository against a stub backend through a software-signed graph:
 * creating and querying orders, reading membership, and listing and cancelling subscriptions. Each
 * test links an owner account and reads it back before running. WeChatMembershipPurchaseReturn is
 * built for one request id, order number, environment and account. Its confirm returns the request
 * id once, only when all of these match a paid, active membership. finishToast is true once after
 * that confirmation.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.NetworkWeChatMembershipRepository
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.MembershipState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.StubBackend
import stubs.backend.markPaid
import stubs.backend.markSubscribed

/** The WeChat order and the auto-renew subscription against the billing stand-in, which leaves it unpaid unless a test marks the user paid. */
class MembershipPurchaseTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own backend, and stop closes it
     * afterwards.
     */
    private val backend = StubBackend.start()
    private val signed = SoftwareSignedGraph(backend)
    private val repository = NetworkWeChatMembershipRepository(signed.client)
    /**
     * This owner's id is the one that markPaid and markSubscribed act on below.
     */
    private val owner = signed.linkAccount("smu_" + "0a".repeat(16), selectedVin = null)
    /**
     * Blocks during construction until refresh answers. The cast throws if the state is not Ready,
     * which fails the test before its body runs.
     */
    private val account = runBlocking {
        (signed.accountRepository().refresh() as AccountRepositoryState.Ready).value.account
    }

    @After
    fun stop() = backend.close()

    @Test
    fun weChatOrderIsCreatedAndStaysUnpaid() = runBlocking {
        val catalog = repository.catalog()
        // Takes the first auto-renew product. first throws if the catalog has none.
        val product = catalog.products.first { it.autoRenew }
        val order = repository.create(product.productId, "request-1")
        assertEquals(catalog.appId, order.payment?.appId)
        assertEquals("NOTPAY", repository.query(order.orderNo).status)
        val membership = repository.membership()
        assertEquals(MembershipState.REQUIRED, membership.state)
        val purchaseReturn = WeChatMembershipPurchaseReturn("request-1", order.orderNo, "production", account, { true }, {})
        // The order is unpaid and membership is REQUIRED, so confirm gives null. finishToast stays
        // false because nothing was confirmed.
        assertNull(purchaseReturn.confirm("request-1", order, membership, "production", account))
        assertFalse(purchaseReturn.finishToast("request-1", "production", account))
    }

    @Test
    fun paidOrderIsConfirmedOnceAndOnlyForTheBuyingAccount() = runBlocking {
        // The copy only marks the local order SUCCESS. The backend learns of the payment through
        // markPaid.
        val order = repository.create("maodou.year", "request-2").copy(status = "SUCCESS")
        backend.markPaid(owner.id)
        val membership = repository.membership()
        assertEquals(MembershipState.ACTIVE, membership.state)
        var backs = 0
        val purchaseReturn = WeChatMembershipPurchaseReturn("request-2", order.orderNo, "production", account, { true }) { backs += 1 }
        val other = account.copy(membershipUserId = "smu_" + "0b".repeat(16))
        // A different membership user id is refused, and so is "test" in place of "production".
        // The matching call returns the request id, and repeating it returns null.
        assertNull(purchaseReturn.confirm("request-2", order, membership, "production", other))
        assertNull(purchaseReturn.confirm("request-2", order, membership, "test", account))
        assertEquals("request-2", purchaseReturn.confirm("request-2", order, membership, "production", account))
        assertNull(purchaseReturn.confirm("request-2", order, membership, "production", account))
        // finishToast is true only once after the confirmation. Across all these calls the last
        // callback ran once.
        assertTrue(purchaseReturn.finishToast("request-2", "production", account))
        assertFalse(purchaseReturn.finishToast("request-2", "production", account))
        assertEquals(1, backs)
    }

    @Test
    fun subscriptionIsListedAndItsAutoRenewCancelledWhileThePaidPeriodStays() = runBlocking {
        assertTrue(repository.subscriptions().isEmpty())
        // markSubscribed returns the subscription code that the listing shows and cancel takes.
        val code = backend.markSubscribed(owner.id, "maodou.month")
        assertEquals(code to "ACTIVE", repository.subscriptions().single().let { it.code to it.status })
        val cancelled = repository.cancel(code)
        assertEquals(code to "CANCELLED", cancelled.code to cancelled.status)
        assertTrue(cancelled.cancelRequested && repository.subscriptions().single().status == "CANCELLED")
        // Cancelling stops only renewal: membership stays ACTIVE for the paid period.
        assertEquals(MembershipState.ACTIVE, repository.membership().state)
    }
}
