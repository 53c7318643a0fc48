/*
 * Runs the trip and charging history repositories end to end against a local backend, using a car
 * account linked by the top-level linkCarAccount helper. Fields initialize in declaration order.
 * The backend starts first, the environment and signed client are built from its URL, and the
 * session field links the account last. Every test then reads through the network repositories
 * with that client, session and the store's zone, and stop() closes the backend after each test.
 * linkCarAccount fetches the OAuth start page, scrapes its allow link, confirms the pending
 * request and turns the account into a session key.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.app.toSessionKey
import com.telnovel.tesla.auth.TeslaOAuthPendingPhase
import com.telnovel.tesla.auth.TeslaOAuthPendingRequest
import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.network.AndroidInstallationRequestSigner
import com.telnovel.tesla.network.ApiEnvironment
import com.telnovel.tesla.network.InstallationCredential
import com.telnovel.tesla.network.OAuthSecurityMaterialGenerator
import com.telnovel.tesla.network.SignedTeslaApiClient
import com.telnovel.tesla.network.TeslaEndpoints
import com.telnovel.tesla.network.UrlConnectionHttpTransport
import com.telnovel.tesla.network.publicIdentity
import com.telnovel.tesla.network.softwareCredential
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.StubBackend
import stubs.backend.markPaid

/** Trip and charging history through the app's repositories, on a car account linked by the app's own OAuth exchange. */
class ChargingTripHistoryTest {
    /**
     * JUnit builds a fresh instance for each test method, so each test gets its own backend,
     * closed by stop().
     */
    private val backend = StubBackend.start()
    /**
     * Trailing slashes are stripped, and the same base URL is passed for both of ApiEnvironment's
     * URLs.
     */
    private val environment = backend.url.trimEnd('/').let { ApiEnvironment(it, it) }
    private val credential = softwareCredential()
    /**
     * Without appSigningSecret the client refuses to build some endpoints (see
     * RequestSigningTest), so a secret is always set here.
     */
    private val client = SignedTeslaApiClient(environment, AndroidInstallationRequestSigner(credential), UrlConnectionHttpTransport(), appSigningSecret = "test-secret")
    /**
     * Every date below is taken in the backend store's zone, so day boundaries match the seeded
     * data.
     */
    private val zone = backend.store.zone
    private val trips = NetworkTripHistoryRepository(client)
    /**
     * Today's date and the zone are passed as lambdas, so each call reads them when it runs.
     */
    private val charging = NetworkChargingHistoryRepository(client, { LocalDate.now(zone) }, { zone })
    /**
     * runBlocking in a field initializer finishes linking during construction, before any test; a
     * failed link fails construction.
     */
    private val session: SessionKey = runBlocking { linkCarAccount(client, credential) }

    @After
    fun stop() = backend.close()

    @Test
    fun tripHistoryReadsDaysAndPeriodsOfTheSelectedCar() = runBlocking {
        val today = LocalDate.now(zone)
        // forceRefresh = true is passed on every read; yesterday holds three trips, expected
        // newest first.
        val day = trips.day(session, today.minusDays(1), zone, forceRefresh = true)
        assertEquals(3, day.items.size)
        assertEquals(day.items.sortedByDescending { it.startedAt }, day.items)
        val week = trips.aggregate(session, TripPeriod.WEEK, today, zone, forceRefresh = true)
        assertEquals(TripPeriod.WEEK, week.period)
        val month = trips.aggregate(session, TripPeriod.MONTH, today, zone, forceRefresh = true)
        // Only the ordering between the two counts is checked, not exact values.
        assertTrue(month.summary.tripCount >= week.summary.tripCount)
    }

    @Test
    fun tripDetailCarriesItsDrivingEventsAndRefusesAnotherCar() = runBlocking {
        // Index 1 picks the middle of yesterday's three trips.
        val item = trips.day(session, LocalDate.now(zone).minusDays(1), zone, true).items[1]
        val detail = trips.detail(session, item.tripId, null)
        assertEquals(item.tripId, detail.summary.tripId)
        assertEquals(3, detail.drivingEvents.size)
        // Naming a VIN other than the session's car is refused with reason
        // requested_vin_not_authorized.
        val refused = assertThrows(TeslaRepositoryException::class.java) { runBlocking { trips.detail(session, item.tripId, "LRW3E7FA5NC000002") } }
        assertEquals("requested_vin_not_authorized", refused.reasonCode)
    }

    @Test
    fun deletedTripLeavesTheDay() = runBlocking {
        val date = LocalDate.now(zone).minusDays(3)
        val first = trips.day(session, date, zone, true).items.first()
        trips.delete(session, first.tripId)
        // The delete must remove exactly one trip from that day, leaving one.
        assertEquals(1, trips.day(session, date, zone, true).items.size)
    }

    @Test
    fun chargingHistoryDetailAndEnteredPrice() = runBlocking {
        // Offset -2 selects the day two periods back; single() requires exactly one session there,
        // and it has no unit price yet.
        val unpriced = charging.history(session, ChargingPeriod.DAY, -2).single()
        assertEquals(null, unpriced.electricityUnitPrice)
        // Offsets 0 and -1 sum this month's and last month's sessions.
        assertTrue((0 downTo -1).sumOf { charging.history(session, ChargingPeriod.MONTH, it).size } >= 3)
        val detail = charging.session(session, unpriced.eventId, null)
        // Summing sample kilowatts and dividing by 60 treats samples as one per minute: 60 samples
        // at 30 kW give 30 kWh, checked within 0.5.
        assertEquals(unpriced.energyKilowattHours!!, detail.samples.sumOf { it.powerKilowatts!! } / 60, 0.5)
        // The price is written with source "manual" and read back through a fresh session call.
        charging.updateUnitPrice(session, unpriced.eventId, 0.8, "manual")
        assertEquals(0.8, charging.session(session, unpriced.eventId, null).session!!.electricityUnitPrice!!, 1e-9)
        val tariff = NetworkChargingReferenceTariffRepository(client, credential.publicIdentity())
        // The reference tariff is looked up by a GCJ02 coordinate with the installation's public
        // identity.
        assertEquals(0.617, tariff.unitPrice(MapCoordinate(31.2304, 121.4737, CoordinateSystem.GCJ02)), 1e-9)
    }

    @Test
    fun liveChargingFollowsTheStartedSessionOfAMember() = runBlocking {
        assertFalse(charging.current(session).charging)
        val commands = NetworkVehicleCommandRepository(client)
        // The account is unpaid at first, so charge_start fails with reason http_403.
        val unpaid = assertThrows(TeslaRepositoryException::class.java) { runBlocking { commands.execute(session, "charge_start", emptyMap()) } }
        assertEquals("http_403", unpaid.reasonCode)
        // single() requires linking to have created exactly one account in the store.
        backend.markPaid(backend.store.teslaAccounts.values.single().id)
        commands.execute(session, "charge_start", emptyMap())
        val live = charging.current(session)
        assertTrue(live.charging)
        assertTrue(live.session!!.charging)
    }
}

/** Links the stand-in's car account to this installation through the app's OAuth confirmation; returns its session key. */
internal suspend fun linkCarAccount(client: SignedTeslaApiClient, credential: InstallationCredential, environment: String = "test"): SessionKey {
    val pkce = OAuthSecurityMaterialGenerator().generate()
    val now = System.currentTimeMillis()
    // The pending request expires 600 000 ms (ten minutes) after now.
    val pending = TeslaOAuthPendingRequest("request-0001", "test", pkce.state, pkce.verifier, pkce.challenge, "cn", "zh-CN", null, now, now + 600_000)
    val start = mapOf("app_state" to pkce.state, "code_challenge" to pkce.challenge, "android_request_id" to pending.requestId)
    // Fetches the signed OAuth start page and takes the href of the element with id allow; !!
    // fails the link when the page has none.
    val back = Regex("id=\"allow\" href=\"([^\"]+)\"").find(URL(client.buildSignedUrl(TeslaEndpoints.oAuthStart, start)).readText())!!.groupValues[1]
    // Splits the query on & and the first = without URL-decoding: a=1&b=x%3D gives a→1 and b→x%3D.
    val query = back.substringAfter('?').split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
    // Moves the request to CONFIRMING with the id and token from the page; a missing key gives
    // null.
    val confirmed = pending.copy(phase = TeslaOAuthPendingPhase.CONFIRMING, confirmationId = query["confirmation_id"], confirmationToken = query["confirmation_token"])
    // toSessionKey returning null fails the link through !!.
    return NetworkTeslaOAuthRepository(client, credential).confirm(confirmed).account.toSessionKey(environment)!!
}
