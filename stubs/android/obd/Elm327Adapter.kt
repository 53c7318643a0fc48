// Stand-in for an ELM327 BLE OBD-II adapter plugged into a car. It answers the app's ObdTransport directly, and as a
// BLE peripheral (advertisement, GATT service FFF0 with notify FFF1 and write FFF2) for the app's own AndroidObdTransport
// on the host's Bluetooth stack (Robolectric's Bluetooth shadows hand it the app's GATT link).
package obd

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.telnovel.tesla.data.obd.ObdDevice
import com.telnovel.tesla.data.obd.ObdPhase
import com.telnovel.tesla.data.obd.ObdTransport
import java.util.Locale
import java.util.UUID

/** A car's ECU answers a request over CAN within a few tens of milliseconds. */
private const val ReplyMilliseconds = 30L

/** A BLE notification carries at most 20 bytes at the default MTU. */
private const val NotificationBytes = 20

private fun uuid16(value: String) = UUID.fromString("0000$value-0000-1000-8000-00805f9b34fb")

class Elm327Adapter(
    val device: ObdDevice = ObdDevice("00:11:22:AA:BB:CC", "OBDII"),
    var speedKilometersPerHour: Int = 0,
    var engineRpm: Double = 0.0
) : ObdTransport {
    override var listener: ObdTransport.Listener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var connected = false
    private var headers = false

    val notifyCharacteristic = BluetoothGattCharacteristic(uuid16("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ).apply {
        addDescriptor(BluetoothGattDescriptor(uuid16("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    val writeCharacteristic = BluetoothGattCharacteristic(uuid16("fff2"),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE)
    val service = BluetoothGattService(uuid16("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(notifyCharacteristic)
        addCharacteristic(writeCharacteristic)
    }

    override fun startScan() {
        handler.post { listener?.onDevice(device) }
    }

    override fun connectDevice(device: ObdDevice) {
        if (device.identifier != this.device.identifier) return
        connected = true
        headers = false
        handler.post { if (connected) listener?.onState(ObdPhase.INITIALIZING, "initializing") }
    }

    override fun writeData(data: ByteArray) {
        val reply = reply(data)
        handler.postDelayed({ if (connected) listener?.onData(reply) }, ReplyMilliseconds)
    }

    override fun disconnect() {
        connected = false
    }

    /** What a BLE scan hears from the adapter: its address, its advertised name and signal strength. */
    @Suppress("DEPRECATION")
    fun advertisement(adapter: BluetoothAdapter): ScanResult {
        val name = device.name.toByteArray(Charsets.US_ASCII)
        val record = ScanRecord.parseFromBytes(byteArrayOf((name.size + 1).toByte(), 0x09) + name)
        return ScanResult(adapter.getRemoteDevice(device.identifier), record, -58, SystemClock.elapsedRealtimeNanos())
    }

    /**
     * Takes the GATT link the app opened with [app] as its callback: reports the link up and returns the callback the
     * host's GATT delivers to, which passes everything on and answers each command written to FFF2 with notifications
     * on FFF1.
     */
    @Suppress("DEPRECATION")
    fun link(gatt: BluetoothGatt, app: BluetoothGattCallback): BluetoothGattCallback {
        connected = true
        headers = false
        handler.post { if (connected) app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
        return object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, characteristic, status)
                if (characteristic.uuid != writeCharacteristic.uuid) return
                val reply = reply(characteristic.value ?: return)
                handler.postDelayed({
                    if (connected) reply.asList().chunked(NotificationBytes).forEach { chunk ->
                        val value = chunk.toByteArray()
                        notifyCharacteristic.value = value
                        app.onCharacteristicChanged(gatt, notifyCharacteristic, value)
                    }
                }, ReplyMilliseconds)
            }
        }
    }

    private fun reply(data: ByteArray): ByteArray {
        val command = String(data, Charsets.US_ASCII).filterNot { it.isWhitespace() }.uppercase(Locale.ROOT)
        return "${answer(command)}\r\r>".toByteArray(Charsets.US_ASCII)
    }

    private fun answer(command: String): String {
        if (command == "ATZ") return "ELM327 v1.5"
        if (command == "ATDPN") return "A6"
        if (command.startsWith("ATH")) headers = command == "ATH1"
        if (command.startsWith("AT")) return "OK"
        val rpm = (engineRpm * 4).toInt().coerceIn(0, 0xFFFF)
        val values = mapOf("0D" to "%02X".format(speedKilometersPerHour.coerceIn(0, 255)),
            "0C" to "%02X %02X".format(rpm shr 8, rpm and 0xFF))
        val payload = when {
            command.startsWith("0100") -> "41 00 00 18 00 00"
            command.startsWith("010D0C") -> "41 0D ${values["0D"]} 0C ${values["0C"]}"
            command.startsWith("010D") -> "41 0D ${values["0D"]}"
            command.startsWith("010C") -> "41 0C ${values["0C"]}"
            else -> return "?"
        }
        val length = payload.split(' ').size
        return if (headers) "7E8 %02X $payload".format(length) else payload
    }
}
