/*
 * Runs the car-account OAuth flow against an HTTPS StubBackend. The coordinator opens the
 * authorization URL through the activity, and the test fetches that page itself and feeds its
 * return links back to handleCallback. Installation bundles one credential, signed client, account
 * repository and authorization store under an optional storage scope. Separate installations
 * therefore keep separate state while sharing one backend.
 */
package com.telnovel.tesla.vehiclemanagement

import android.app.Activity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.app.AndroidLegalConsentStore
import com.telnovel.tesla.app.LegalConsentHttpTransport
import com.telnovel.tesla.app.TeslaAuthorizationProfiles
import com.telnovel.tesla.auth.AuthorizationPresentation
import com.telnovel.tesla.auth.SharedPreferencesAuthorizationStore
import com.telnovel.tesla.auth.VehicleAuthorizationRequest
import com.telnovel.tesla.data.NetworkTeslaAccountRepository
import com.telnovel.tesla.data.NetworkTeslaOAuthRepository
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.network.softwareCredential
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.StubBackend

/**
 * Car-account OAuth and several car accounts kept as profiles: the browser opens the stand-in's sign-in page
 * (over HTTPS, as the app requires), whose return link completes the PKCE confirmation. A software key stands in for the
 * device key store.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TeslaOAuthTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit makes a new instance for each test, so each test gets its own backend, which stop
     * closes.
     */
    private val backend = StubBackend.start(https = true).apply { trustStandIn() }
    /**
     * The browser launcher starts its intent from this activity, and returnLinks reads that intent
     * back from its shadow.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private inner class Installation(scope: String? = null) {
        // Each installation signs with its own software key.
        private val credential = softwareCredential()
        private val client = SignedTeslaApiClient(ApiEnvironment(backend.url, backend.url), AndroidInstallationRequestSigner(credential),
            LegalConsentHttpTransport(application, UrlConnectionHttpTransport()))
        val accounts = NetworkTeslaAccountRepository(client, credential.publicIdentity())
        // A null scope uses the default storage; a slot's scope keeps that slot's stored
        // authorization apart.
        private val store = SharedPreferencesAuthorizationStore(application, scope)
        val coordinator = TeslaOAuthCoordinator(store, store, NetworkTeslaOAuthRepository(client, credential), accounts,
            CustomTabsTeslaOAuthBrowserLauncher(activity))

        // Runs the whole flow with the allow link and returns the Ready account state; any other
        // state fails the cast.
        fun connected() = runBlocking {
            coordinator.startAfterUserClick(request("profile"))
            coordinator.handleCallback(returnLinks().first())
            (accounts.state.value as AccountRepositoryState.Ready).value
        }
    }

    /**
     * Acceptance is recorded before each test, ahead of any request sent through
     * LegalConsentHttpTransport.
     */
    @Before fun consent() { AndroidLegalConsentStore(application).recordAcceptance() }
    @After fun stop() = backend.close()

    private fun request(id: String) = VehicleAuthorizationRequest(id, "vehicle_management", setOf("vehicle_device_data"), true, false, AuthorizationPresentation.MODAL)

    /** Opens the authorization URL the browser was given; returns the page's return links (allow, then cancel). */
    private fun returnLinks(): List<String> {
        val page = URL(shadowOf(activity).nextStartedActivity.data.toString()).readText()
        // Only hrefs that carry the app's OAuth callback prefix are kept, in page order.
        return Regex("href=\"(maodou://tesla/oauth[^\"]*)\"").findAll(page).map { it.groupValues[1] }.toList()
    }

    @Test
    fun signInPageReturnLinkConnectsTheCarAccount() = runBlocking {
        val installation = Installation()
        assertEquals(TeslaOAuthStartResult.Launched("r1"), installation.coordinator.startAfterUserClick(request("r1")))
        val result = installation.coordinator.handleCallback(returnLinks().first())
        assertTrue(result.toString(), result is TeslaOAuthCompletionResult.Authorized)
        val account = (installation.accounts.state.value as AccountRepositoryState.Ready).value.account
        assertEquals(AccountStatus.CONNECTED, account.status)
        // The connected account's membership user must be the only account the backend now holds.
        assertEquals(backend.store.teslaAccounts.keys.single(), account.membershipUserId)
    }

    @Test
    fun forgedOrDeniedReturnLinksConnectNothing() = runBlocking {
        val coordinator = Installation().coordinator
        coordinator.startAfterUserClick(request("r2"))
        val (allow, deny) = returnLinks()
        // Replacing app_state makes the callback fail without consuming the pending request, as
        // the Cancelled below shows.
        val forged = coordinator.handleCallback(allow.replace(Regex("app_state=[^&]*"), "app_state=forged"))
        assertTrue(forged is TeslaOAuthCompletionResult.Failed)
        assertEquals(TeslaOAuthCompletionResult.Cancelled("r2"), coordinator.handleCallback(deny))
        // The cancel consumed the request, so the genuine allow link now finds nothing pending.
        assertEquals(TeslaOAuthCompletionResult.NoPendingRequest, coordinator.handleCallback(allow))
        assertTrue(backend.store.teslaAccounts.isEmpty())
    }

    @Test
    fun secondCarAccountIsKeptAsAProfileAndSwitchedTo() {
        val phoneUser = "smu_" + "a".repeat(32)
        val directory = TeslaAuthorizationProfiles.directory(application)
        val first = directory.activeSlot(phoneUser)
        val firstAccount = Installation(directory.storageScope(first)).connected()
        // Recording the first account into its own slot returns false, and so does recording the
        // second below.
        assertFalse(directory.record(phoneUser, first, firstAccount))
        val second = directory.selectDraft(phoneUser)
        assertFalse(directory.record(phoneUser, second, Installation(directory.storageScope(second)).connected()))
        assertEquals(listOf(first, second), directory.profiles(phoneUser).map { it.slot })
        assertTrue(directory.select(phoneUser, first))
        assertTrue(directory.matchesActiveProfile(phoneUser, first, firstAccount.account.membershipUserId!!))
        val draft = directory.selectDraft(phoneUser)
        // Recording an account already kept in slot first into a new draft returns true. It
        // switches back to first and adds no third profile.
        assertTrue(directory.record(phoneUser, draft, firstAccount))
        assertTrue(directory.isActiveSlot(phoneUser, first) && directory.profiles(phoneUser).size == 2)
    }
}
