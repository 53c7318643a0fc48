package com.telnovel.tesla.vehicleble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ApplicationProvider
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VehicleBleSessionTest {
    private val vin = "5YJYGDEE1MF000001"
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun keyStore() = TestAndroidKeyStore.install()

    @Test
    fun keyIsKeptPerVinSelectedWhenPairedAndRemoved() {
        val store = AndroidVehicleBleKeyStore(context)
        val key = store.ensureKeyForVin(vin.lowercase())
        val publicKey = requireNotNull(store.publicKeySec1(vin))
        assertEquals(65, publicKey.size)
        assertEquals(4, publicKey[0].toInt())
        assertEquals(key, AndroidVehicleBleKeyStore(context).keyForVin(vin))
        assertNull(store.selectedPairedVin())
        store.updatePairingStatus(vin, StoredPairingStatus.PAIRED, "AA:BB:CC:DD:EE:FF")
        assertEquals(vin, AndroidVehicleBleKeyStore(context).selectedPairedVin())
        store.remove(vin)
        assertNull(store.keyForVin(vin))
        assertNull(store.selectedPairedVin())
        assertThrows(IllegalArgumentException::class.java) { store.ensureKeyForVin("5YJYGDEEIMF000001") }
    }

    @Test
    fun pairedKeyOpensSessionsAndSendsAuthenticatedCommands() = runBlocking {
        val store = AndroidVehicleBleKeyStore(context)
        store.updatePairingStatus(vin, StoredPairingStatus.PAIRED)
        val vehicle = VehiclePeer(vin)
        val manager = DefaultVehicleBleManager(vehicle, store)
        manager.startConnection(vin)
        assertEquals(VehiclePairingState.Connected(vin), manager.state.value)
        assertEquals(setOf(2L, 3L), vehicle.sessionDomains)

        val lock = TeslaVehicleCommand("vehicle_security", "lock")
        assertEquals(TeslaVehicleCommandResponse.Accepted, manager.sendCommand(vin, lock))
        assertArrayEquals(byteArrayOf(0x10, 0x01), vehicle.commands.last())

        vehicle.tamper = true
        assertEquals(
            TeslaVehicleCommandResponse.Rejected("response_authentication_failed"),
            manager.sendCommand(vin, lock),
        )
        manager.close()
    }

    @Test
    fun approvalOnTheCarPairsTheKeyAndRemovalForgetsIt() = runBlocking {
        val store = AndroidVehicleBleKeyStore(context)
        val vehicle = VehiclePeer(vin)
        val manager = DefaultVehicleBleManager(vehicle, store)
        manager.startPairing(vin)
        val state = withTimeout(5_000) { manager.state.first { it !is VehiclePairingState.WaitingForCardKey && it != VehiclePairingState.Confirming } }
        assertEquals(VehiclePairingState.Connected(vin), state)
        assertArrayEquals(store.publicKeySec1(vin), vehicle.whitelisted)
        assertEquals(StoredPairingStatus.PAIRED, manager.storedKey(vin)?.pairingStatus)
        manager.removeLocalKey(vin)
        assertNull(manager.storedKey(vin))
        assertEquals(VehiclePairingState.Idle, manager.state.value)
        manager.close()
    }

    @Test
    fun availabilityFollowsConsentPermissionsAndTheAdapter() = runBlocking {
        var allowed = false
        val manager = createAndroidVehicleBleManager(context, processingAllowed = { allowed })
        suspend fun refreshedTo(expected: BluetoothAvailability) {
            manager.refreshAvailability()
            withTimeout(5_000) { manager.availability.first { it == expected } }
        }
        refreshedTo(BluetoothAvailability.DENIED)
        allowed = true
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        refreshedTo(BluetoothAvailability.POWERED_OFF)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        refreshedTo(BluetoothAvailability.READY)
        manager.close()
    }

    @Test
    fun framesSurviveSplitChunksAndACorruptLengthDropsTheBuffer() {
        val payload = ByteArray(300) { it.toByte() }
        val frame = frameTeslaBlePayload(payload)
        assertArrayEquals(byteArrayOf(0x01, 0x2C), frame.copyOf(2))
        val decoder = TeslaBleFrameDecoder()
        assertEquals(0, decoder.append(frame.copyOf(100)).size)
        val frames = decoder.append(frame.copyOfRange(100, frame.size) + frameTeslaBlePayload(byteArrayOf(7)))
        assertEquals(2, frames.size)
        assertArrayEquals(payload, frames[0])
        val error = assertThrows(TeslaBleException::class.java) { decoder.append(byteArrayOf(0x7F, 0x00, 1)) }
        assertEquals("ble_frame_corrupted", error.reasonCode)
        assertArrayEquals(byteArrayOf(5), decoder.append(frameTeslaBlePayload(byteArrayOf(5))).single())
    }

    /** The car's side of the session protocol: handshake, command decryption and signed replies. */
    private class VehiclePeer(private val vin: String) : TeslaBleTransport {
        override val state = MutableStateFlow(
            TeslaBleLinkState(TeslaBleLinkPhase.READY, BluetoothAvailability.READY, vin, connectionAttemptId = 1),
        )
        override val incomingFrames = MutableSharedFlow<ByteArray>(extraBufferCapacity = 8)
        private val ephemeral = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        private val sessionKeys = mutableMapOf<Long, ByteArray>()
        private val epoch = ByteArray(16) { it.toByte() }
        val sessionDomains get() = sessionKeys.keys
        val commands = mutableListOf<ByteArray>()
        var tamper = false
        var whitelisted: ByteArray? = null

        override fun refreshAvailability() = Unit
        override suspend fun connect(vin: String, preferredRemoteAddress: String?, automaticReconnect: Boolean) = Unit
        override suspend fun disconnect() = Unit

        override suspend fun write(payload: ByteArray) {
            val message = parseProto(payload)
            if (bytes(message, 6) == null) {
                val permission = bytes(parseProto(bytes(parseProto(bytes(message, 1)!!), 2)!!), 16)!!
                whitelisted = bytes(parseProto(bytes(parseProto(bytes(parseProto(permission), 5)!!), 1)!!), 1)
                incomingFrames.emit(ProtoWriter().message(4) { message(3) {} }.toByteArray())
                return
            }
            val domain = varint(parseProto(bytes(message, 6)!!), 1)!!
            val routing = bytes(parseProto(bytes(message, 7)!!), 2)!!
            val uuid = bytes(message, 50)!!
            val reply = ProtoWriter().message(6) { bytes(2, routing) }.message(7) { varint(1, domain) }.bytes(50, uuid)
            val phoneKey = bytes(message, 14)?.let { bytes(parseProto(it), 1)!! }
            if (phoneKey != null) {
                val secret = ecdh(ephemeral.private, phoneKey)
                val sessionKey = digest("SHA-1", ByteArray(32 - secret.size) + secret).copyOf(16)
                sessionKeys[domain] = sessionKey
                val info = ProtoWriter().varint(1, 7).bytes(2, sec1(ephemeral.public as ECPublicKey))
                    .bytes(3, epoch).fixed32(4, 1_000).toByteArray()
                val metadata = serializeTeslaMetadata(arrayOf(0 to byteArrayOf(6), 2 to vin.toByteArray(), 6 to uuid))
                val tag = hmac(hmac(sessionKey, "session info".toByteArray()), metadata + info)
                incomingFrames.emit(reply.message(13) { message(6) { bytes(1, tag) } }.bytes(15, info).toByteArray())
                return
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
            incomingFrames.emit(
                reply.bytes(10, ByteArray(0), includeEmpty = true).message(13) { bytes(9, authentication) }.toByteArray(),
            )
        }

        private fun ecdh(private: PrivateKey, peer: ByteArray): ByteArray {
            val params = (ephemeral.public as ECPublicKey).params
            val point = ECPoint(BigInteger(1, peer.copyOfRange(1, 33)), BigInteger(1, peer.copyOfRange(33, 65)))
            val public = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
            return KeyAgreement.getInstance("ECDH").run { init(private); doPhase(public, true); generateSecret() }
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
}
