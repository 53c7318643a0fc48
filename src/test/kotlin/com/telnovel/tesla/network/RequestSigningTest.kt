/*
 * softwareCredential builds an in-memory P-256 installation credential, which tests in other files
 * also use. The tests cover the installation signature, the public identity check, the app sign
 * parameter and which endpoints the client refuses without an app secret. They also cover the PKCE
 * generator. The signer runs with a fixed clock and a fixed nonce, so auth_ts and auth_nonce are
 * known in advance.
 */
package com.telnovel.tesla.network

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** A P-256 key held in memory in place of the AndroidKeyStore one. */
internal fun softwareCredential(pair: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()): InstallationCredential {
    val point = (pair.public as ECPublicKey).w
    // Uncompressed point encoding: a 0x04 byte, then X and Y each padded to 32 bytes, 65 bytes in
    // all.
    val bytes = byteArrayOf(0x04) + point.affineX.toFixedUnsigned(32) + point.affineY.toFixedUnsigned(32)
    // keyId is the SHA-256 hex of those 65 bytes, the public key is the same bytes in unpadded
    // base64url, and sign uses SHA256withECDSA with the private key.
    return InstallationCredential(
        keyId = DeviceAuthCanonicalizer.sha256Hex(bytes),
        publicKeyBase64Url = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes),
        sign = { payload -> Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(payload); sign() } },
    )
}

class RequestSigningTest {
    private val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val credential = softwareCredential(pair)
    private val signer = AndroidInstallationRequestSigner(credential, Clock.fixed(Instant.ofEpochMilli(1_700_000_000_000), ZoneOffset.UTC)) { "nonce-1" }

    @Test
    fun installationSignatureCoversMethodPathQueryAndBody() {
        val body = "{\"vin\":\"5YG4O2UM7FQ996257\"}".toByteArray()
        val endpoint = TeslaEndpoints.vehicleCommand
        // The stale auth_sign passed in is replaced rather than signed over.
        val signed = signer.sign(UnsignedRequest(endpoint.method, endpoint, mapOf("request_id" to "a b", "auth_sign" to "stale"), body)).parameters
        assertEquals(credential.keyId, signed["auth_key_id"])
        // auth_ts is the fixed clock's epoch milliseconds as a decimal string.
        assertEquals("1700000000000" to "nonce-1", signed["auth_ts"] to signed["auth_nonce"])
        assertEquals(DeviceAuthCanonicalizer.sha256Hex(body), signed["body_sha256"])
        // The canonical payload is rebuilt as method, path and encoded parameters; a space encodes
        // as %20 and auth_sign is left out.
        val payload = DeviceAuthCanonicalizer.payload(HttpMethod.POST, "/speed/tesla/vehicle/command", signed)
        assertTrue(payload.startsWith("POST\n/speed/tesla/vehicle/command\n") && "request_id=a%20b" in payload && "auth_sign" !in payload)
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(pair.public) }
        verifier.update(payload.toByteArray())
        // The base64url signature verifies against the public key over exactly that payload.
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(signed["auth_sign"])))
        // Changing request_id changes the payload, so the same signature fails.
        val tampered = DeviceAuthCanonicalizer.payload(HttpMethod.POST, "/speed/tesla/vehicle/command", signed + ("request_id" to "other"))
        verifier.update(tampered.toByteArray())
        assertFalse(verifier.verify(Base64.getUrlDecoder().decode(signed["auth_sign"])))
    }

    @Test
    fun publicIdentityMustMatchItsKey() {
        val identity = credential.publicIdentity()
        assertEquals(credential.keyId, identity.keyId)
        assertThrows(IllegalArgumentException::class.java) {
            // A keyId that is not the digest of the key is refused.
            InstallationPublicIdentity("0".repeat(64), credential.publicKeyBase64Url)
        }
    }

    @Test
    fun appSignatureIsStableAndRequiresASecret() {
        val once = appAuthenticatedParameters(mapOf("b" to "2", "a" to "1"), "secret")
        // Signing an already-signed map yields the same map, so an existing sign value does not
        // feed into the new one.
        assertEquals(once, appAuthenticatedParameters(once, "secret"))
        assertEquals(64, once.getValue("sign").length)
        assertNotEquals(once["sign"], appAuthenticatedParameters(mapOf("b" to "2", "a" to "1"), "other")["sign"])
        // A blank secret is refused.
        assertThrows(IllegalArgumentException::class.java) { appAuthenticatedParameters(mapOf("a" to "1"), " ") }
    }

    @Test
    fun teslaClientAddsTheAppSignatureWhereTheServerNeedsIt() {
        val environment = ApiEnvironment("http://127.0.0.1:1", "http://127.0.0.1:2")
        val transport = object : HttpTransport {
            // The transport throws if anything is sent, so only request building is exercised.
            override suspend fun execute(request: HttpRequest) = error("not sent")
        }
        val unsigned = SignedTeslaApiClient(environment, signer, transport)
        // Without an app secret the trip endpoint cannot be built, while account status builds
        // with no sign parameter.
        assertThrows(IllegalArgumentException::class.java) { unsigned.buildSignedRequest(TeslaEndpoints.tripCurrent) }
        assertFalse("&sign=" in unsigned.buildSignedUrl(TeslaEndpoints.accountStatus))
        val client = SignedTeslaApiClient(environment, signer, transport, appSigningSecret = "secret")
        // Navigation send uses the second base URL and a 75 000 ms read timeout.
        val request = client.buildSignedRequest(TeslaEndpoints.navigationSend, jsonBody = "{}")
        assertTrue(request.url.startsWith("http://127.0.0.1:2/speed/tesla/navigation/send?"))
        assertEquals(75_000, request.readTimeoutMilliseconds)
        assertTrue("&sign=" in client.buildSignedUrl(TeslaEndpoints.tripCurrent))
        // The realtime URL uses the ws scheme on the second base URL's host.
        assertTrue(client.buildRealtimeWebSocketUrl("5YG4O2UM7FQ996257", "secret").startsWith("ws://127.0.0.1:2/speed/tesla/realtime?"))
    }

    @Test
    fun pkceChallengeIsTheVerifiersDigest() {
        val material = OAuthSecurityMaterialGenerator().generate()
        // The state is 43 characters and the verifier 86.
        assertEquals(43 to 86, material.state.length to material.verifier.length)
        val digest = MessageDigest.getInstance("SHA-256").digest(material.verifier.toByteArray(Charsets.US_ASCII))
        // The challenge is the unpadded base64url of the SHA-256 of the ASCII verifier.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), material.challenge)
        assertNotEquals(material.verifier, OAuthSecurityMaterialGenerator().generate().verifier)
    }
}
