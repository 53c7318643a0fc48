package com.telnovel.tesla.app

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.data.NetworkPhoneAccountRepository
import com.telnovel.tesla.data.PhoneAccountContext
import com.telnovel.tesla.data.PhoneAccountSessionStore
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.PhoneAccountException
import com.telnovel.tesla.network.PhoneAccountSession
import com.telnovel.tesla.network.PhoneAccountSignedClient
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.network.softwareCredential
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.StubBackend

/** Phone login by SMS code (B1) against the stand-in backend, signed with a software key in place of the device key store. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhoneLoginTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val backend = StubBackend.start()
    private val credential = softwareCredential()
    private val sessions = mutableMapOf<String, PhoneAccountSession?>()
    private val store = object : PhoneAccountSessionStore {
        override fun read(context: String) = sessions[context]
        override fun write(context: String, session: PhoneAccountSession?) { sessions[context] = session }
    }
    private val identity = PhoneAccountContext(backend.url, backend.url, credential.keyId)
    private val repository = NetworkPhoneAccountRepository({ account ->
        PhoneAccountSignedClient(ApiEnvironment(account.coreBaseUrl, account.teslaBaseUrl), AndroidInstallationRequestSigner(credential),
            LegalConsentHttpTransport(application, UrlConnectionHttpTransport()), credential.publicIdentity(), TeslaHomeRealtime.APP_SIGNING_SECRET)
    }, store, { identity })

    @After fun stop() = backend.close()

    private fun smsCode(challengeId: String) = backend.store.challenges.getValue(challengeId).getString("code")

    @Test
    fun smsCodeLogsInAndStoresTheSession() = runBlocking {
        AndroidLegalConsentStore(application).recordAcceptance()
        val challenge = repository.sendCode("13912345678", binding = false)
        repository.verifyCode("13912345678", smsCode(challenge.id), challenge.id, binding = false)
        val state = repository.state.value
        assertTrue(state.loggedIn && state.hasBoundPhone)
        assertEquals("139****5678", state.maskedPhone)
        assertEquals(state.userId, sessions[identity.storageContext]?.userId)
        repository.refresh()
        assertTrue(repository.state.value.loggedIn)
    }

    @Test
    fun wrongOrExpiredCodeIsRefusedAndShownAsTheAppsError() = runBlocking {
        AndroidLegalConsentStore(application).recordAcceptance()
        val challenge = repository.sendCode("13912345678", binding = false)
        val wrong = (smsCode(challenge.id).toInt() + 1).rem(10_000).toString().padStart(4, '0')
        val refused = runCatching { repository.verifyCode("13912345678", wrong, challenge.id, false) }.exceptionOrNull() as PhoneAccountException
        assertEquals(400, refused.statusCode)
        assertFalse(repository.state.value.loggedIn)
        assertNull(sessions[identity.storageContext])
        val error = mutableStateOf<String?>(null)
        showFailure(application.resources, error, refused.message)
        assertTrue(error.value!!.isNotBlank())
        backend.store.challenges.getValue(challenge.id).put("expiresAt", "2020-01-01T00:00:00Z")
        val expired = runCatching { repository.verifyCode("13912345678", smsCode(challenge.id), challenge.id, false) }.exceptionOrNull()
        assertEquals(400, (expired as PhoneAccountException).statusCode)
        assertFalse(repository.state.value.loggedIn)
    }

}
