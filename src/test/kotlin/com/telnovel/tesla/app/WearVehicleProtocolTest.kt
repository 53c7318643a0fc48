/*
 * Tests WearVehicleProtocol message decoding and proof checking with a fresh P-256 key. The key id
 * is the SHA-256 hex of the uncompressed public point, and the message is decoded first unsigned,
 * then with an ECDSA signature over proofPayload. proofMatches is checked against a record of the
 * public key and key id, and decode is checked to refuse expired messages or ones whose expiry is
 * too far ahead.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.network.DeviceAuthCanonicalizer
import com.telnovel.tesla.network.WearVehicleProtocol
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WearVehicleProtocolTest {
    /**
     * BigInteger bytes can carry a leading sign byte (33 bytes) or be shorter; this keeps the last
     * 32 and left-pads with zeros, so a 31-byte value gains one zero byte.
     */
    private fun BigInteger.fixed(): ByteArray = toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    @Test
    fun signedAppearanceRequestIsDecodedAndItsProofChecked() {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val point = (keys.public as ECPublicKey).w
        // The uncompressed SEC1 form: a 0x04 prefix, then X and Y, 65 bytes in all.
        val raw = byteArrayOf(4) + point.affineX.fixed() + point.affineY.fixed()
        val publicKey = Base64.getUrlEncoder().withoutPadding().encodeToString(raw)
        val keyId = DeviceAuthCanonicalizer.sha256Hex(raw)
        // A fixed clock is passed to decode so the expiry checks are exact.
        val now = 1_000_000L
        val unsigned = JSONObject().put("id", "m-1").put("action", "appearance").put("expires_at_ms", now + 60_000)
            .put("body", """{"vin":"5YJ3E1EA7KF000001","binding_id":"b1"}""").put("key_id", keyId)
        val message = WearVehicleProtocol.decode(unsigned.toString().toByteArray(), now)!!
        assertEquals(WearVehicleProtocol.Action.APPEARANCE to "b1", message.action to message.body.getString("binding_id"))
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private); update(WearVehicleProtocol.proofPayload(message)); sign()
        }
        val signed = WearVehicleProtocol.decode(
            unsigned.put("signature", Base64.getUrlEncoder().withoutPadding().encodeToString(signature)).toString().toByteArray(), now,
        )!!
        val record = JSONObject().put("watch_auth_public_key", publicKey).put("watch_auth_key_id", keyId)
        assertTrue(proofMatches(signed, record))
        // The same message without a signature fails the proof.
        assertFalse(proofMatches(message, record))
        assertFalse(proofMatches(signed, JSONObject(record.toString()).put("watch_auth_key_id", "0".repeat(64))))
        // Expired, or set to outlive the five-minute window.
        assertNull(WearVehicleProtocol.decode(unsigned.toString().toByteArray(), now + 60_000))
        assertNull(WearVehicleProtocol.decode(unsigned.put("expires_at_ms", now + 600_000).toString().toByteArray(), now))
    }
}
