// Stand-in for a Tesla car's Bluetooth side, on Robolectric's Bluetooth shadows (compiled with the tests): it advertises
// under the name the app derives from its VIN, serves the vehicle-command GATT service (write, notify, CCCD), keeps a
// phone key it is asked to add until the driver taps the key card, then answers the session handshake and the signed
// commands of the app's own KotlinTeslaVehicleProtocol through TeslaCarSessions.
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
import com.telnovel.tesla.vehicleble.frameTeslaBlePayload
import com.telnovel.tesla.vehicleble.parseProto
import com.telnovel.tesla.vehicleble.teslaBleAdvertisementName
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class TeslaBleCar(context: Context, private val vin: String, address: String = "CC:0A:00:00:00:01") {
    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val write = BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val notify = BluetoothGattCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
    private val handler = Handler(Looper.getMainLooper())
    private val decoder = TeslaBleFrameDecoder()
    private val sessions = TeslaCarSessions(vin)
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
        return sessions.answer(message) { whitelisted?.contentEquals(it) == true }
    }

    private companion object {
        val SERVICE: UUID = UUID.fromString("00000211-b2d1-43f0-9b88-960cebf8b91e")
        val WRITE: UUID = UUID.fromString("00000212-b2d1-43f0-9b88-960cebf8b91e")
        val READ: UUID = UUID.fromString("00000213-b2d1-43f0-9b88-960cebf8b91e")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
