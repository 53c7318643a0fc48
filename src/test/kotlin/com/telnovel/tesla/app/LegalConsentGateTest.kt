/*
 * Checks that recorded consent gates both networking and crash reporting. The wrapping transport
 * refuses requests before acceptance and forwards them after it. The crash runtime will not start
 * without consent. A counter on the inner fake shows whether any request got through.
 */
package com.telnovel.tesla.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.network.HttpMethod
import com.telnovel.tesla.network.HttpRequest
import com.telnovel.tesla.network.HttpResponse
import com.telnovel.tesla.network.HttpTransport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LegalConsentGateTest {
    private val application = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Counts only calls that reach the inner transport, so it stays 0 while the consent wrapper
     * refuses.
     */
    private var sent = 0
    private val transport = LegalConsentHttpTransport(application, object : HttpTransport {
        override suspend fun execute(request: HttpRequest): HttpResponse {
            sent += 1
            return HttpResponse(200, emptyMap(), ByteArray(0))
        }
    })
    /**
     * The inner fake answers 200 with an empty body, so no real connection is made to this
     * loopback address.
     */
    private val request = HttpRequest(HttpMethod.GET, "http://127.0.0.1/speed/config.json")

    @Test
    fun declinedConsentKeepsNetworkAndCrashReportingOff() {
        assertFalse(AndroidLegalConsentStore(application).hasAcceptedCurrentPolicy())
        // The refusal surfaces as an exception whose message is the key checked below, not as an
        // HTTP status.
        val refused = runCatching { runBlocking { transport.execute(request) } }.exceptionOrNull()
        assertEquals("privacy_consent_required", refused?.message)
        assertEquals(0, sent)
        // The crash runtime is one per process: an app test that ran before in this JVM has already started it.
        val started = BuglyCrashRuntime::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        val before = started.getBoolean(null)
        // Clearing the flag makes initialize run its consent check here. The finally block
        // restores it, so later tests in this JVM see the runtime as it was.
        started.setBoolean(null, false)
        try {
            assertFalse(BuglyCrashRuntime.initialize(application))
        } finally {
            started.setBoolean(null, before)
        }
    }

    @Test
    fun acceptedConsentOpensNetworkUntilThePolicyVersionChanges() {
        assertTrue(AndroidLegalConsentStore(application).recordAcceptance())
        assertEquals(200, runBlocking { transport.execute(request) }.statusCode)
        assertEquals(1, sent)
        // A record whose version differs from the current policy counts as not accepted, so a
        // change of policy version asks for consent again.
        assertFalse(hasAcceptedLegalConsentRecord("""{"version":"android-2020-01-01","acceptedAt":1}"""))
    }
}
