/*
 * Checks the JSON codecs for account status, membership, vehicle controls and current charging.
 * Each decode returns a JsonDecodeResult, and the failure and value helpers cast it to Failure or
 * Success, so an unexpected result type ends the test with ClassCastException. A failure carries a
 * reason and a JSON path such as $.account.vehicles[0].vin. Server errors also carry an error
 * code, dropped when it is not a plain token.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.MembershipState
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonCodecTest {
    private val vin = "5YJ3E1EA7KF000001"

    private fun <T> failure(result: JsonDecodeResult<T>) = result as JsonDecodeResult.Failure
    private fun <T> value(result: JsonDecodeResult<T>) = (result as JsonDecodeResult.Success).value

    @Test
    fun badDocumentsFailWithTheirReason() {
        // A truncated document and text after the root object both count as malformed.
        assertEquals(JsonDecodeReason.MALFORMED_JSON, failure(AccountJsonCodec.decodeStatus("{\"account\":")).reason)
        assertEquals(JsonDecodeReason.MALFORMED_JSON, failure(AccountJsonCodec.decodeStatus("{} trailing")).reason)
        assertEquals(JsonDecodeReason.ROOT_NOT_OBJECT, failure(AccountJsonCodec.decodeStatus("[]")).reason)
        val badOk = failure(AccountJsonCodec.decodeStatus("{\"ok\":\"yes\"}"))
        // A string where a boolean is expected fails at path $.ok.
        assertEquals(JsonDecodeReason.INVALID_FIELD_TYPE to "$.ok", badOk.reason to badOk.path)
    }

    @Test
    fun serverErrorShapesKeepOnlySafeCodes() {
        val objectError = failure(AccountJsonCodec.decodeStatus("{\"ok\":false,\"error\":{\"code\":\"membership_required\"}}"))
        assertEquals(JsonDecodeReason.SERVER_REJECTED, objectError.reason)
        assertEquals("membership_required", objectError.serverReason)
        // The error may be an object with a code or a bare string; both give the same
        // serverReason.
        assertEquals("tesla_account_not_connected", failure(AccountJsonCodec.decodeStatus("{\"ok\":false,\"error\":\"tesla_account_not_connected\"}")).serverReason)
        // A non-token error string such as <script> leaves serverReason null.
        assertNull(failure(AccountJsonCodec.decodeStatus("{\"ok\":false,\"error\":\"<script>\"}")).serverReason)
    }

    @Test
    fun accountStatusMapsFieldsAndPaths() {
        val payload = value(AccountJsonCodec.decodeStatus(
            """{"ok":true,"account":{"status":"connected","displayName":"Owner","selectedVin":"${vin.lowercase()}",
               "grantedScopes":["openid","vehicle_cmds"],"vehicles":[{"vin":"$vin","pairingURL":"https://pair"}]}}""",
        ))
        assertEquals(AccountStatus.CONNECTED, payload.account.status)
        // The lowercase selected VIN comes back uppercased.
        assertEquals(vin, payload.account.selectedVin)
        // vehicle_location is absent from the granted scopes, so it is listed as missing.
        assertTrue("vehicle_location" in payload.account.missingScopes)
        assertEquals("https://pair", payload.vehicles.single().pairingUrl)
        val badVin = failure(AccountJsonCodec.decodeStatus("{\"account\":{\"vehicles\":[{\"vin\":\"IOQ\"}]}}"))
        // IOQ is not a valid VIN, and the path points at the first vehicle.
        assertEquals(JsonDecodeReason.INVALID_FIELD_VALUE to "$.account.vehicles[0].vin", badVin.reason to badVin.path)
        // A status outside the known values fails as UNKNOWN_ENUM_VALUE.
        assertEquals(JsonDecodeReason.UNKNOWN_ENUM_VALUE, failure(AccountJsonCodec.decodeStatus("{\"account\":{\"status\":\"odd\"}}")).reason)
    }

    @Test
    fun membershipExpiresAgainstServerTime() {
        val now = Instant.parse("2026-01-01T00:00:00Z")
        fun state(membership: String) = value(MembershipJsonCodec.decode("{\"membership\":$membership}", now)).state
        // Active, kind Trial and an expiry after now read as TRIAL.
        assertEquals(MembershipState.TRIAL, state("{\"active\":true,\"kind\":\"Trial\",\"expiresAt\":\"2026-02-01T00:00:00Z\"}"))
        // An expiry equal to now already counts as expired.
        assertEquals(MembershipState.EXPIRED, state("{\"active\":true,\"expiresAt\":\"2026-01-01T00:00:00Z\"}"))
        // serverTime, when given, is compared instead of now; it is past the expiry, so EXPIRED.
        assertEquals(MembershipState.EXPIRED, state("{\"active\":true,\"expiresAt\":\"2026-02-01T00:00:00Z\",\"serverTime\":\"2026-03-01T00:00:00Z\"}"))
        assertEquals(MembershipState.REQUIRED, state("{\"active\":false}"))
        // An empty membership object fails as a missing required field.
        assertEquals(JsonDecodeReason.MISSING_REQUIRED_FIELD, failure(MembershipJsonCodec.decode("{\"membership\":{}}", now)).reason)
    }

    @Test
    fun controlCatalogListsEachActionOnceWithItsFieldTime() {
        val catalog = value(VehicleControlJsonCodec.decodeCatalog(
            """{"vehicle":{"vin":"$vin"},"controls":[{"id":"honk_horn"},{"id":"vehicle_lock"}],"state":{"locked":true},
               "field_updated_at":{"locked":"2026-01-01T00:00:00Z"}}""",
        ))
        // The two listed controls come first, followed by lock_vehicle and unlock_vehicle, which
        // the codec adds.
        assertEquals(listOf("honk_horn", "vehicle_lock", "lock_vehicle", "unlock_vehicle"), catalog.controls.map { it.action })
        // field_updated_at is parsed into Instants keyed by field name.
        assertEquals(mapOf("locked" to Instant.parse("2026-01-01T00:00:00Z")), catalog.fieldUpdatedAt)
    }

    @Test
    fun currentChargingReadsItsSession() {
        val current = value(ChargingJsonCodec.decodeCurrent(
            "{\"session\":{\"id\":\"s1\",\"status\":\"charging\",\"kwh\":12.5,\"location\":{\"latitude\":31.2,\"longitude\":121.4}}}",
        ))
        // Status charging marks the result as charging, and kwh maps to energyKilowattHours.
        assertTrue(current.charging)
        assertEquals(12.5, current.session!!.energyKilowattHours!!, 0.0)
        assertEquals(31.2, current.session!!.location!!.latitude, 0.0)
    }
}
