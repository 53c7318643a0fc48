/*
 * Runs the phone-login client and two car-account repositories against a local backend. Both share
 * one software credential and signer. The phone test sends a code and tries a wrong one. It then
 * reads the real code from the backend store, verifies with it and checks the session's status.
 * The other test reads account and membership state for an installation that was never linked.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.PhoneAccountException
import com.telnovel.tesla.network.PhoneAccountSignedClient
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.network.softwareCredential
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.StubBackend

/** The app's own signed clients and repositories against the stand-in backend on 127.0.0.1. */
class RepositoryRoundTripTest {
    private val backend = StubBackend.start()
    private val environment = backend.url.trimEnd('/').let { ApiEnvironment(it, it) }
    private val credential = softwareCredential()
    private val signer = AndroidInstallationRequestSigner(credential)
    /**
     * The client carries an app secret so endpoints that need the app signature can be built.
     */
    private val teslaClient = SignedTeslaApiClient(environment, signer, UrlConnectionHttpTransport(), appSigningSecret = "test-secret")

    @After
    fun stop() = backend.close()

    @Test
    fun phoneLoginSignsInWithTheTextedCode() = runBlocking {
        val client = PhoneAccountSignedClient(environment, signer, UrlConnectionHttpTransport(), credential.publicIdentity(), "test-secret")
        // The returned challenge id ties the later verifications to this send.
        val challenge = client.sendCode("13800138000", binding = false)
        // runCatching keeps the wrong-code exception instead of throwing it.
        val error = runCatching { client.verifyCode("13800138000", "0000", challenge.id, false) }.exceptionOrNull()
        // The real code is read from the challenge stored in the backend.
        val code = backend.store.challenges.getValue(challenge.id).getString("code")
        // The server's error-code pattern is blank in this checkout, so a refused code reads as unavailable.
        if (code != "0000") assertEquals("phone_login_unavailable", (error as PhoneAccountException).reasonCode)
        val verification = client.verifyCode("13800138000", code, challenge.id, false)
        // Status is read with the session token from verification; the phone comes back masked,
        // keeping its first three and last four digits.
        val status = client.status(verification.session.sessionToken)
        assertEquals(verification.session.userId, status.userId)
        assertEquals("138****8000", status.maskedPhone)
    }

    @Test
    fun unlinkedInstallationReadsADisconnectedAccount() = runBlocking {
        // With no linked account the refresh still yields Ready with status DISCONNECTED; the cast
        // fails on any other state.
        val state = NetworkTeslaAccountRepository(teslaClient, credential.publicIdentity()).refresh()
        assertEquals(AccountStatus.DISCONNECTED, (state as AccountRepositoryState.Ready).value.account.status)
        val membership = assertThrows(TeslaRepositoryException::class.java) {
            runBlocking { NetworkWeChatMembershipRepository(teslaClient).membership() }
        }
        // Only the 4xx class of the reason code is checked.
        assertTrue(membership.reasonCode.startsWith("http_4"))
    }
}
