// Stand-in for a Tesla car's Bluetooth side, on Robolectric's Bluetooth shadows (compiled with the tests): it advertises
// under the name the app derives from its VIN, serves the vehicle-command GATT service (write, notify, CCCD), keeps a
// phone key it is asked to add until the driver taps the key card, then answers the session handshake and the signed
// commands of the app's own KotlinTeslaVehicleProtocol.
package stubs.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.telnovel.tesla.vehicleble.ProtoWriter
import com.telnovel.tesla.vehicleble.TeslaBleFrameDecoder
import com.telnovel.tesla.vehicleble.bytes
import com.telnovel.tesla.vehicleble.fixed32
import com.telnovel.tesla.vehicleble.frameTeslaBlePayload
import com.telnovel.tesla.vehicleble.parseProto
import com.telnovel.tesla.vehicleble.serializeTeslaMetadata
import com.telnovel.tesla.vehicleble.teslaBleAdvertisementName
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
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Shadows.shadowOf

class TeslaBleCar(context: Context, private val vin: String, address: String = "CC:0A:00:00:00:01") {
    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val write = BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val notify = BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
    private val handler = Handler(Looper.getMainLooper())
    private val decoder = TeslaBleFrameDecoder()
    private val ephemeral = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val sessionKeys = mutableMapOf<Long, ByteArray>()
    private val epoch = ByteArray(16) { it.toByte() }
    private var link: Pair<BluetoothGatt, BluetoothGattCallback>? = null
    private var requestedKey: ByteArray? = null

    /** The phone key the car accepted; null until the key card approves a request. */
    var whitelisted: ByteArray? = null
        private set

    init {
        notify.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(teslaBleAdvertisementName(vin))
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -55, 0L))
    }

    /** The driver taps the key card on the console: the waiting key request is approved. */
    fun tapKeyCard() {
        whitelisted = requestedKey ?: return
        requestedKey = null
        send(ProtoWriter().message(4) { message(3) {} }.toByteArray())
    }

    // The phone opened a GATT connection: offer the service, watch its writes, and connect a moment later.
    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, descriptor, status)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                decoder.append(characteristic.value).forEach { frame -> answer(frame)?.let(::send) }
                app.onCharacteristicWrite(gatt, characteristic, status)
            }
        })
        link = gatt to app
        decoder.clear()
        handler.post { shadow.notifyConnection(gatt.device.address) }
    }

    private fun send(payload: ByteArray) {
        val (gatt, app) = link ?: return
        handler.post { app.onCharacteristicChanged(gatt, notify, frameTeslaBlePayload(payload)) }
    }

    private fun answer(payload: ByteArray): ByteArray? {
        val message = parseProto(payload)
        if (bytes(message, 6) == null) {
            // A whitelist request: the car asks the driver for the key card.
            val permission = bytes(parseProto(bytes(parseProto(bytes(message, 1)!!), 2)!!), 16)!!
            requestedKey = bytes(parseProto(bytes(parseProto(bytes(parseProto(permission), 5)!!), 1)!!), 1)
            return ProtoWriter().message(4) { varint(1, 1) }.toByteArray()
        }
        val domain = varint(parseProto(bytes(message, 6)!!), 1)!!
        val routing = bytes(parseProto(bytes(message, 7)!!), 2)!!
        val uuid = bytes(message, 50)!!
        val reply = ProtoWriter().message(6) { bytes(2, routing) }.message(7) { varint(1, domain) }.bytes(50, uuid)
        val phoneKey = bytes(message, 14)?.let { bytes(parseProto(it), 1)!! }
        if (phoneKey != null) {
            // A key the car does not know gets an error status with the unknown-key fault.
            if (whitelisted?.contentEquals(phoneKey) != true) return reply.message(12) { varint(1, 1); varint(2, 3) }.toByteArray()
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
        gcm(Cipher.DECRYPT_MODE, key, bytes(signature, 2)!!, requestMetadata, bytes(message, 10)!! + requestTag)
        val nonce = ByteArray(12) { 9 }
        val responseMetadata = serializeTeslaMetadata(
            arrayOf(
                0 to byteArrayOf(9), 1 to byteArrayOf(domain.toByte()), 2 to vin.toByteArray(), 5 to u32(1),
                7 to u32(0), 8 to byteArrayOf(5) + requestTag, 9 to u32(0),
            ),
        )
        val sealed = gcm(Cipher.ENCRYPT_MODE, key, nonce, responseMetadata, ByteArray(0))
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

    private companion object {
        val SERVICE: UUID = UUID.fromString("00000211-b2d1-43f0-9b88-960cebf8b91e")
        val WRITE: UUID = UUID.fromString("00000212-b2d1-43f0-9b88-960cebf8b91e")
        val READ: UUID = UUID.fromString("00000213-b2d1-43f0-9b88-960cebf8b91e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
