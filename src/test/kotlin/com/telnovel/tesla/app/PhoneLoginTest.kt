/*
 * Tests NetworkPhoneAccountRepository against an HTTPS StubBackend. Requests are signed by the
 * software credential of SoftwareSignedGraph, and sessions are kept in an in-memory map keyed by
 * storage context. Direct tests call sendCode and then verifyCode, reading the SMS code straight
 * from the backend's challenge store. Screen tests compose PhoneLoginScreen in a Robolectric
 * activity and press labelled controls. The binding test builds a MainViewModel whose OAuth
 * coordinator uses the same signed client: pressing the code button first routes to car
 * authorization, and the code is sent only after the OAuth callback. stop cancels any view model,
 * then restores the base URL property, the default TLS factory and the backend.
 */
package com.telnovel.tesla.app

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.RequestPhoneBindingAuthorization
import com.telnovel.tesla.StartTeslaOAuthHandler
import com.telnovel.tesla.auth.SharedPreferencesAuthorizationStore
import com.telnovel.tesla.data.NetworkTeslaOAuthRepository
import com.telnovel.tesla.data.NetworkPhoneAccountRepository
import com.telnovel.tesla.data.PhoneAccountContext
import com.telnovel.tesla.data.PhoneAccountSessionStore
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.PhoneAccountException
import com.telnovel.tesla.network.PhoneAccountSession
import com.telnovel.tesla.network.PhoneAccountSignedClient
import com.telnovel.tesla.network.TeslaBindingTarget
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.vehiclemanagement.CustomTabsTeslaOAuthBrowserLauncher
import com.telnovel.tesla.vehiclemanagement.TeslaOAuthCoordinator
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StubBackend
import stubs.backend.TeslaAccount

/**
 * Phone login by SMS code, binding to the car account, logout and deletion from the login screen, and
 * the stored session at launch and its expiry, against the stand-in backend, signed with a software key in place of
 * the device key store.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhoneLoginTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Captured before the backend's trustStandIn runs, so that stop can put the process-wide
     * default TLS factory back for later tests.
     */
    private val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()
    // Over TLS, as the car-account OAuth start of the binding requires; the car account signs with the same key.
    private val backend = StubBackend.start(https = true).apply { trustStandIn() }
    private val signed = SoftwareSignedGraph(backend)
    private val credential = signed.credential
    /**
     * Map-backed session store. read returns null for a context never written, and writing null
     * leaves a null entry; both count as no session in the assertions.
     */
    private val sessions = mutableMapOf<String, PhoneAccountSession?>()
    private val store = object : PhoneAccountSessionStore {
        override fun read(context: String) = sessions[context]
        override fun write(context: String, session: PhoneAccountSession?) { sessions[context] = session }
    }
    /**
     * One backend URL serves as both the core and the car API root, and the credential's key id
     * identifies this installation.
     */
    private val identity = PhoneAccountContext(backend.url, backend.url, credential.keyId)
    private val repository = phoneRepository { identity }

    /** The app's phone account repository, as PhoneAccountRuntime builds it, signing in software; [context] as the runtime's. */
    private fun phoneRepository(context: () -> PhoneAccountContext) = NetworkPhoneAccountRepository({ account ->
        PhoneAccountSignedClient(ApiEnvironment(account.coreBaseUrl, account.teslaBaseUrl), AndroidInstallationRequestSigner(credential),
            LegalConsentHttpTransport(application, UrlConnectionHttpTransport()), credential.publicIdentity(), TeslaHomeRealtime.APP_SIGNING_SECRET,
            teslaBindingTarget = account.teslaMembershipUserId?.let { TeslaBindingTarget(it, account.teslaAuthorizationGeneration!!) })
    }, store, context)

    /**
     * Set only by the binding test. When it is non-null, stop cancels its scope and retires the
     * Tesla profile of the app graph.
     */
    private var vm: MainViewModel? = null

    @After fun stop() {
        // Cancelled before the backend closes, so none of the view model's coroutines keeps making
        // requests. Idling the main looper then runs whatever is still queued.
        vm?.viewModelScope?.cancel()
        ShadowLooper.idleMainLooper()
        if (vm != null) MainAppGraph.retireTeslaProfile(MainAppGraph.get(application))
        System.clearProperty("maodou.api.baseUrl")
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
        backend.close()
    }

    private fun loggedIn() = runBlocking {
        // Consent is recorded before any request, since every request of the repository passes
        // through LegalConsentHttpTransport.
        AndroidLegalConsentStore(application).recordAcceptance()
        val challenge = repository.sendCode("13912345678", binding = false)
        repository.verifyCode("13912345678", smsCode(challenge.id), challenge.id, binding = false)
        // The !! fails the setup at once if verifyCode did not leave a logged-in user.
        repository.state.value.userId!!
    }

    /** Shows the app's phone login screen over [repository] (as PhoneLoginRoute does), signed in: it offers logout and deletion. */
    private fun showSignedInScreen(dismissed: MutableList<Boolean>) {
        loggedIn()
        rearmComposeDispatcher()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // onDismiss appends each flag it receives, so a test can see both that the screen closed
        // and with which value.
        activity!!.setContent { PhoneLoginScreen(repository, binding = false, explicitDebugTest = false, onDismiss = { dismissed += it }) }
        idle()
    }

    private var activity: ComponentActivity? = null

    /**
     * Each call runs twenty frames, advancing 50 ms each, between presses.
     */
    private fun idle() = idleFrames(20, stepMillis = 50)

    /** Presses the control labelled [label] in the topmost window that has one (a dialog before the screen under it). */
    private fun click(label: String) = clickLabelled(activity, label, settle = ::idle)

    /**
     * Reads the code the backend generated for that challenge; getValue throws for an unknown
     * challenge id.
     */
    private fun smsCode(challengeId: String) = backend.store.challenges.getValue(challengeId).getString("code")

    @Test
    fun smsCodeLogsInAndStoresTheSession() = runBlocking {
        AndroidLegalConsentStore(application).recordAcceptance()
        val challenge = repository.sendCode("13912345678", binding = false)
        repository.verifyCode("13912345678", smsCode(challenge.id), challenge.id, binding = false)
        val state = repository.state.value
        assertTrue(state.loggedIn && state.hasBoundPhone)
        // The masked form keeps the first three and last four digits: 13912345678 becomes
        // 139****5678.
        assertEquals("139****5678", state.maskedPhone)
        // verifyCode must have written the session under this identity's storage context, for the
        // same user the state reports.
        assertEquals(state.userId, sessions[identity.storageContext]?.userId)
        // refresh checks the session with the server; it has to stay logged in.
        repository.refresh()
        assertTrue(repository.state.value.loggedIn)
    }

    @Test
    fun wrongOrExpiredCodeIsRefusedAndShownAsTheAppsError() = runBlocking {
        AndroidLegalConsentStore(application).recordAcceptance()
        val challenge = repository.sendCode("13912345678", binding = false)
        // Derives a code that differs from the real one but keeps four digits. For example 0042
        // becomes 0043, and 9999 becomes 10000, whose remainder by 10 000 is 0, padded to 0000.
        val wrong = (smsCode(challenge.id).toInt() + 1).rem(10_000).toString().padStart(4, '0')
        // If verifyCode does not throw, exceptionOrNull is null and the cast fails the test here.
        val refused = runCatching { repository.verifyCode("13912345678", wrong, challenge.id, false) }.exceptionOrNull() as PhoneAccountException
        assertEquals(400, refused.statusCode)
        assertFalse(repository.state.value.loggedIn)
        assertNull(sessions[identity.storageContext])
        val error = mutableStateOf<String?>(null)
        // Maps the refused message into the screen's error state, as the login screen does on
        // failure.
        showFailure(application.resources, error, refused.message)
        ShadowLooper.idleMainLooper() // lets Compose's snapshot manager take the write before the looper is reset
        assertTrue(error.value!!.isNotBlank())
        // Moving the stored challenge's expiry into the past makes even the correct code fail with
        // 400.
        backend.store.challenges.getValue(challenge.id).put("expiresAt", "2020-01-01T00:00:00Z")
        val expired = runCatching { repository.verifyCode("13912345678", smsCode(challenge.id), challenge.id, false) }.exceptionOrNull()
        assertEquals(400, (expired as PhoneAccountException).statusCode)
        assertFalse(repository.state.value.loggedIn)
    }

    @Test
    fun bindingCodeGivesTheCarAccountsUserThePhone() = runBlocking {
        AndroidLegalConsentStore(application).recordAcceptance()
        // Registers a car account and links the credential's key id to it, so signed requests from
        // this installation belong to that account.
        val car = TeslaAccount("smu_" + "c".repeat(32), "subject", "owner@example.com").also {
            backend.store.teslaAccounts[it.id] = it
            backend.store.deviceLinks[credential.keyId] = it.id
        }
        // This context carries a membership user id and a generation, so phoneRepository gives the
        // signed client a TeslaBindingTarget(car.id, "1") and sendCode and verifyCode run as a
        // binding.
        val binding = phoneRepository {
            identity.copy(teslaIdentity = "https://auth.tesla.com|subject|1", teslaMembershipUserId = car.id, teslaAuthorizationGeneration = "1")
        }
        val challenge = binding.sendCode("13912345678", binding = true)
        binding.verifyCode("13912345678", smsCode(challenge.id), challenge.id, binding = true)
        // After binding, the phone account's user is the car account's id, and the backend's car
        // account points back at it through phoneUserId.
        assertEquals(car.id, binding.state.value.userId)
        assertEquals(car.id, car.phoneUserId)
        assertTrue(binding.teslaBindingLinked())
    }

    @Test
    fun bindingAuthorizesTheCarAccountFirstThenSendsTheCodeAndBindsThePhone() {
        val car = signed.linkAccount("smu_" + "c".repeat(32))
        // Read by the app graph as the API base; stop clears it.
        System.setProperty("maodou.api.baseUrl", backend.url)
        signed.seedDeviceKey(application)
        rearmComposeDispatcher()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val graph = MainAppGraph.get(application)
        val accounts = signed.accountRepository()
        // A single authorization store, scoped to the graph's current profile slot, serves as both
        // stores of the coordinator below.
        val oauth = SharedPreferencesAuthorizationStore(application, TeslaAuthorizationProfiles.storageScope(application, graph.teslaProfileSlot))
        // The graph copy swaps in the signed account repository, realtime client and OAuth
        // coordinator, so car authorization goes to the backend with the software key.
        // resumeHomeCards starts the account restore that awaitLooper waits on.
        val vm = MainViewModel(application, graph.copy(accountRepository = accounts, realtimeClient = signed.client, oauthCoordinator =
            TeslaOAuthCoordinator(oauth, oauth, NetworkTeslaOAuthRepository(signed.client, credential), accounts, CustomTabsTeslaOAuthBrowserLauncher(activity!!))))
            .also { this.vm = it; it.resumeHomeCards(); awaitLooper { it.uiState.value.accountRestored } }
        // The phone account's car identity, as PhoneAccountRuntime reads it from the car account.
        val binding = phoneRepository {
            // Evaluated when the repository calls its context function. Once OAuth has restored
            // the car account, the identity carries its issuer, subject and generation; until then
            // the plain identity is used.
            accounts.state.value.accountSnapshotOrNull()?.account?.let {
                identity.copy(teslaIdentity = "${it.teslaIssuer}|${it.teslaSubject}|${it.authorizationGeneration}",
                    teslaMembershipUserId = it.membershipUserId, teslaAuthorizationGeneration = it.authorizationGeneration)
            } ?: identity
        }
        // The controller is created outside the composition. It holds the phone number, and later
        // the challenge id and code, while the screen is disposed during authorization and
        // composed again afterwards.
        val form = PhoneLoginController().apply { phone.value = "13912345678" }
        vm.navigate(AppRoute.PhoneLogin())
        // As MainActivity shows it: only while its route is on top, so the authorization page disposes it.
        activity!!.setContent {
            if (vm.routeStack.collectAsState().value.lastOrNull() is AppRoute.PhoneLogin) PhoneLoginScreen(binding, binding = true,
                explicitDebugTest = false, onDismiss = {}, teslaAccountReady = true, onAuthorizeTesla = RequestPhoneBindingAuthorization(vm), controller = form)
        }
        idle()
        // With a car account ready but no authorization yet, pressing the code button pushes a
        // VehicleAuthorization route instead of sending a code; the cast on the next line depends
        // on that.
        click("获取验证码")
        val route = vm.routeStack.value.last() as AppRoute.VehicleAuthorization
        // Runs the StartOAuth action with the route's own source, scopes and flags, as the
        // authorization page would.
        StartTeslaOAuthHandler(vm)(TeslaAuthorizationAction.StartOAuth(route.source, route.requiredScopes, route.requiresVehicle, route.forceReauthorization))
        awaitLooper { shadowOf(activity!!).peekNextStartedActivity() != null }
        // The started activity's data is the authorize URL; the page fetched from it over HTTPS
        // holds the app's callback link.
        val page = URL(shadowOf(activity!!).nextStartedActivity.data.toString()).readText()
        // The regex takes the first href that starts with the app's OAuth callback scheme.
        // Handling it completes authorization, and the form then sends the code by itself.
        vm.handleTeslaOAuthCallback(Regex("href=\"(maodou://tesla/oauth[^\"]*)\"").find(page)!!.groupValues[1])
        // Waits up to 50 idle rounds for the challenge id that the automatic send stores in the
        // form.
        repeat(50) { if (form.challengeId.value == null) idle() }
        form.code.value = smsCode(form.challengeId.value!!)
        click("绑定手机号")
        // Waits up to 50 idle rounds for the backend to record the binding on the car account.
        repeat(50) { if (car.phoneUserId == null) idle() }
        assertEquals(car.id, car.phoneUserId)
    }

    @Test
    fun logoutFromTheLoginScreenEndsTheSessionAtTheServer() {
        val dismissed = mutableListOf<Boolean>()
        showSignedInScreen(dismissed)
        // The first press opens a confirmation; the second finds the same label in that dialog,
        // which sits above the screen, and confirms.
        click("退出登录")
        click("退出登录")
        assertFalse(repository.state.value.loggedIn)
        assertNull(sessions[identity.storageContext])
        // The server's session store must be empty too, not only the local state.
        assertTrue(backend.store.sessions.isEmpty())
        // The screen closes 280 ms of real time after the sign-out (a coroutine delay), however fast the frames ran.
        repeat(50) { if (dismissed.isEmpty()) idle() }
        // The screen closed exactly once, passing false.
        assertEquals(listOf(false), dismissed)
    }

    @Test
    fun deletingTheAccountRemovesItsUserAtTheServer() {
        showSignedInScreen(mutableListOf())
        val userId = repository.state.value.userId!!
        // Opens the deletion confirmation; the next press confirms it.
        click("注销账号")
        click("确认注销")
        assertFalse(repository.state.value.loggedIn)
        // Deletion removes the user record at the server, and the next line checks that its
        // sessions are gone.
        assertFalse(userId in backend.store.users)
        assertTrue(backend.store.sessions.isEmpty())
    }

    @Test
    fun storedSessionIsRestoredAtLaunchAndExpiryHidesIt() = runBlocking {
        val userId = loggedIn()
        // A new repository over the same store restores the user from the stored session before
        // any network call.
        val relaunched = phoneRepository { identity }
        assertEquals(userId, relaunched.state.value.userId)
        relaunched.refresh()
        assertTrue(relaunched.state.value.loggedIn)
        val stored = sessions.getValue(identity.storageContext)!!
        // Rewrites the stored session so that it expired one second ago. A repository built
        // afterwards reports logged out with a null user id.
        sessions[identity.storageContext] = stored.copy(expiresAt = java.time.Instant.now().minusSeconds(1))
        val expired = phoneRepository { identity }.state.value
        assertFalse(expired.loggedIn)
        assertNull(expired.userId)
        // MainApp shows the car content only while the session user's profile slot is the active one.
        val directory = TeslaAuthorizationProfiles.directory(application)
        // The active slot is taken for the logged-in user. It must match the restored user, and
        // must not match the null user left after expiry.
        val slot = directory.activeSlot(userId)
        assertTrue(directory.isActiveSlot(relaunched.state.value.userId, slot))
        assertFalse(directory.isActiveSlot(expired.userId, slot))
    }

}
