// Stand-in for a Tesla car's side of the vehicle-command sessions (compiled with the tests): it opens a session per
// domain for a phone key it knows (ECDH with its own ephemeral key, signed session info), then decrypts the signed
// commands of the app's own KotlinTeslaVehicleProtocol and seals its replies. TeslaBleCar and VehicleBleSessionTest's
// peer put it behind their links.
package stubs.bluetooth

import com.telnovel.tesla.vehicleble.ProtoField
import com.telnovel.tesla.vehicleble.ProtoWriter
import com.telnovel.tesla.vehicleble.bytes
import com.telnovel.tesla.vehicleble.fixed32
import com.telnovel.tesla.vehicleble.parseProto
import com.telnovel.tesla.vehicleble.serializeTeslaMetadata
import com.telnovel.tesla.vehicleble.varint
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class TeslaCarSessions(private val vin: String) {
    private val ephemeral = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val sessionKeys = mutableMapOf<Long, ByteArray>()
    private val epoch = ByteArray(16) { it.toByte() }
    val domains: Set<Long> get() = sessionKeys.keys
    /** The plaintext of each command the car decrypted. */
    val commands = mutableListOf<ByteArray>()
    /** When set, the replies' authentication tags are corrupted. */
    var tamper = false

    /** The reply to a routed [message] (one with a destination domain); [knowsKey] says whether a phone key may open a session. */
    fun answer(message: List<ProtoField>, knowsKey: (ByteArray) -> Boolean): ByteArray {
        val domain = varint(parseProto(bytes(message, 6)!!), 1)!!
        val routing = bytes(parseProto(bytes(message, 7)!!), 2)!!
        val uuid = bytes(message, 50)!!
        val reply = ProtoWriter().message(6) { bytes(2, routing) }.message(7) { varint(1, domain) }.bytes(50, uuid)
        val phoneKey = bytes(message, 14)?.let { bytes(parseProto(it), 1)!! }
        if (phoneKey != null) {
            // A key the car does not know gets an error status with the unknown-key fault.
            if (!knowsKey(phoneKey)) return reply.message(12) { varint(1, 1); varint(2, 3) }.toByteArray()
            val sessionKey = digest("SHA-1", ecdh(phoneKey)).copyOf(16)
            sessionKeys[domain] = sessionKey
            val info = ProtoWriter().varint(1, 7).bytes(2, sec1(ephemeral.public as ECPublicKey))
                .bytes(3, epoch).fixed32(4, 1_000).toByteArray()
            val metadata = serializeTeslaMetadata(arrayOf(0 to byteArrayOf(6), 2 to vin.toByteArray(), 6 to uuid))
            val tag = hmac(hmac(sessionKey, "session info".toByteArray()), metadata + info)
            return reply.message(13) { message(6) { bytes(1, tag) } }.bytes(15, info).toByteArray()
        }
        val key = sessionKeys.getValue(domain)
        val signature = parseProto(bytes(parseProto(bytes(message, 13)!!), 5)!!)
        val requestTag = bytes(signature, 5)!!
        val requestMetadata = serializeTeslaMetadata(
            arrayOf(
                0 to byteArrayOf(5), 1 to byteArrayOf(domain.toByte()), 2 to vin.toByteArray(), 3 to epoch,
                4 to u32(fixed32(signature, 4)!!), 5 to u32(varint(signature, 3)!!), 7 to u32(2),
            ),
        )
        commands += gcm(Cipher.DECRYPT_MODE, key, bytes(signature, 2)!!, requestMetadata, bytes(message, 10)!! + requestTag)
        val nonce = ByteArray(12) { 9 }
        val responseMetadata = serializeTeslaMetadata(
            arrayOf(
                0 to byteArrayOf(9), 1 to byteArrayOf(domain.toByte()), 2 to vin.toByteArray(), 5 to u32(1),
                7 to u32(0), 8 to byteArrayOf(5) + requestTag, 9 to u32(0),
            ),
        )
        val sealed = gcm(Cipher.ENCRYPT_MODE, key, nonce, responseMetadata, ByteArray(0))
        if (tamper) sealed[0] = (sealed[0] + 1).toByte()
        val authentication = ProtoWriter().bytes(1, nonce).varint(2, 1).bytes(3, sealed).toByteArray()
        return reply.bytes(10, ByteArray(0), includeEmpty = true).message(13) { bytes(9, authentication) }.toByteArray()
    }

    private fun ecdh(peer: ByteArray): ByteArray {
        val params = (ephemeral.public as ECPublicKey).params
        val point = ECPoint(BigInteger(1, peer.copyOfRange(1, 33)), BigInteger(1, peer.copyOfRange(33, 65)))
        val public = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
        val secret = KeyAgreement.getInstance("ECDH").run { init(ephemeral.private); doPhase(public, true); generateSecret() }
        return ByteArray(32 - secret.size) + secret
    }

    private fun sec1(key: ECPublicKey) = byteArrayOf(4) + fixed(key.w.affineX) + fixed(key.w.affineY)

    private fun fixed(value: BigInteger) = value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    private fun u32(value: Long) = ByteBuffer.allocate(4).putInt(value.toInt()).array()

    private fun digest(algorithm: String, value: ByteArray) = MessageDigest.getInstance(algorithm).digest(value)

    private fun hmac(key: ByteArray, value: ByteArray) =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(value)

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, metadata: ByteArray, input: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(digest("SHA-256", metadata))
        }.doFinal(input)
}
