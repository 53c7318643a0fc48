/*
 * Checks the BLE key store, the session manager, availability reporting, frame reassembly and
 * protobuf length limits under Robolectric. Each test starts from an empty key store because
 * keyStore installs TestAndroidKeyStore first. The session tests put DefaultVehicleBleManager in
 * front of VehiclePeer, a transport that answers each write inline on incomingFrames, so a
 * command's round trip completes inside one suspending call. VehiclePeer passes the session work
 * to TeslaCarSessions and exposes its domains, commands and tamper switch for the assertions.
 */
package com.telnovel.tesla.vehicleble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ApplicationProvider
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
import stubs.bluetooth.TeslaCarSessions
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
        // The key is created under the lower-case VIN and read back with the upper-case one, so
        // lookups here do not depend on case.
        val key = store.ensureKeyForVin(vin.lowercase())
        val publicKey = requireNotNull(store.publicKeySec1(vin))
        // 65 bytes starting with 0x04 is the SEC1 uncompressed point: one prefix byte and two
        // 32-byte coordinates.
        assertEquals(65, publicKey.size)
        assertEquals(4, publicKey[0].toInt())
        // A fresh store instance returns the same key, so the key outlives the object that made
        // it.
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
        // The peer records each command after decrypting it; the lock must arrive as these two
        // bytes.
        assertArrayEquals(byteArrayOf(0x10, 0x01), vehicle.commands.last())

        // With tamper on, the peer's replies fail authentication. The manager reports that as a
        // Rejected with this reason code rather than throwing.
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
        // Pairing passes through the key-card and confirmation states. The first state outside
        // both is the outcome, and the wait is capped at 5 s.
        val state = withTimeout(5_000) { manager.state.first { it !is VehiclePairingState.WaitingForCardKey && it != VehiclePairingState.Confirming } }
        assertEquals(VehiclePairingState.Connected(vin), state)
        // The key the car whitelisted must match, byte for byte, the key the store holds for this
        // VIN.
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
        // processingAllowed is read at each refresh, so flipping allowed changes the next result.
        val manager = createAndroidVehicleBleManager(context, processingAllowed = { allowed })
        suspend fun refreshedTo(expected: BluetoothAvailability) {
            manager.refreshAvailability()
            withTimeout(5_000) { manager.availability.first { it == expected } }
        }
        // Without consent, DENIED comes first whatever the feature, permission or adapter state.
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
        // The two header bytes give the payload length big-endian: 0x01, 0x2C is 300.
        assertArrayEquals(byteArrayOf(0x01, 0x2C), frame.copyOf(2))
        val decoder = TeslaBleFrameDecoder()
        assertEquals(0, decoder.append(frame.copyOf(100)).size)
        // The first 100 bytes stay buffered. The rest of that frame plus a whole second frame in
        // one chunk then yield both frames, in order.
        val frames = decoder.append(frame.copyOfRange(100, frame.size) + frameTeslaBlePayload(byteArrayOf(7)))
        assertEquals(2, frames.size)
        assertArrayEquals(payload, frames[0])
        // This header claims 0x7F00, which is 32512 bytes, and is rejected. The buffer is dropped,
        // so the next frame decodes from a clean start.
        val error = assertThrows(TeslaBleException::class.java) { decoder.append(byteArrayOf(0x7F, 0x00, 1)) }
        assertEquals("ble_frame_corrupted", error.reasonCode)
        assertArrayEquals(byteArrayOf(5), decoder.append(frameTeslaBlePayload(byteArrayOf(5))).single())
    }

    @Test
    fun protoLengthsPastThirtyTwoBitsFailAsBleErrors() {
        val wrapped = assertThrows(TeslaBleException::class.java) {
            // This is field 1, length-delimited, with a varint length of 5 plus 2^32. Cut to 32
            // bits it would read as 5 and match the five bytes that follow, so the parser must
            // report an invalid length instead.
            parseProto(byteArrayOf(0x0A, 0x85.toByte(), 0x80.toByte(), 0x80.toByte(), 0x80.toByte(), 0x10, 1, 2, 3, 4, 5))
        }
        assertEquals("protobuf_length_invalid", wrapped.reasonCode)
        val overflowing = assertThrows(TeslaBleException::class.java) {
            // The varint here is 2^31 − 1, the largest Int, followed by a single byte, and it must
            // fail as truncated.
            parseProto(byteArrayOf(0x0A, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0x07, 1))
        }
        assertEquals("protobuf_truncated", overflowing.reasonCode)
    }

    /** The car's side of the session protocol: handshake, command decryption and signed replies. */
    private class VehiclePeer(private val vin: String) : TeslaBleTransport {
        override val state = MutableStateFlow(
            TeslaBleLinkState(TeslaBleLinkPhase.READY, BluetoothAvailability.READY, vin, connectionAttemptId = 1),
        )
        /**
         * extraBufferCapacity lets emit inside write finish without suspending while up to eight
         * frames wait for a slow collector.
         */
        override val incomingFrames = MutableSharedFlow<ByteArray>(extraBufferCapacity = 8)
        private val car = TeslaCarSessions(vin)
        val sessionDomains get() = car.domains
        val commands get() = car.commands
        var tamper by car::tamper
        var whitelisted: ByteArray? = null

        override fun refreshAvailability() = Unit
        override suspend fun connect(vin: String, preferredRemoteAddress: String?, automaticReconnect: Boolean) = Unit
        override suspend fun disconnect() = Unit

        override suspend fun write(payload: ByteArray) {
            val message = parseProto(payload)
            // A message without field 6 is handled as a whitelist request; any other message goes
            // to the session logic.
            if (bytes(message, 6) == null) {
                val permission = bytes(parseProto(bytes(parseProto(bytes(message, 1)!!), 2)!!), 16)!!
                // The public key is taken from the permission message through fields 5, 1 and 1
                // and kept for the test.
                whitelisted = bytes(parseProto(bytes(parseProto(bytes(parseProto(permission), 5)!!), 1)!!), 1)
                incomingFrames.emit(ProtoWriter().message(4) { message(3) {} }.toByteArray())
                return
            }
            // This car knows every key: a session opens without a key card.
            incomingFrames.emit(car.answer(message) { true })
        }
    }
}
