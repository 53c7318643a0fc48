/*
 * Drives a Bluetooth LE OBD adapter. Scanning reports nearby devices, connectDevice opens a GATT
 * link, service discovery picks a notify or indicate characteristic plus a writable one, and a
 * successful notification setup moves to INITIALIZING. Incoming notifications go to onData, and
 * writeData sends bytes out. Every Bluetooth callback is posted to the shared handler and dropped
 * unless its gatt is still the current one, so the listener hears events on one thread and only
 * from the live connection. Any failure tears the link down before a FAILED state with a short
 * code is reported.
 */
package com.telnovel.tesla.data.obd

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import java.util.UUID

/**
 * Maps a GATT connection callback to a failure code, or to null while the link is still up.
 * Bluetooth being off wins over the other codes; otherwise linkEstablished separates losing a
 * working link from never getting one. For example, a success status with STATE_DISCONNECTED gives
 * "disconnected" after a connect and "connection_failed" before one.
 */
fun obdGattFailureCode(
    status: Int, newState: Int, linkEstablished: Boolean, bluetoothEnabled: Boolean
): String? = when {
    status == BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED ->
        null
    !bluetoothEnabled -> "bluetooth_off"
    linkEstablished -> "disconnected"
    else -> "connection_failed"
}

/**
 * The standard Client Characteristic Configuration descriptor (0x2902); writing to it turns
 * notifications or indications on at the remote device.
 */
private val ClientConfigurationDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

@Suppress("DEPRECATION")
@SuppressLint("MissingPermission")
class AndroidObdTransport(private val context: Context, private val handler: Handler) : ObdTransport {
    override var listener: ObdTransport.Listener? = null
    private val adapter: BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter
    // Non-null only while a scan runs; results that arrive after it is cleared are ignored.
    private var scanner: BluetoothLeScanner? = null
    private var gatt: BluetoothGatt? = null
    private var writer: BluetoothGattCharacteristic? = null
    // Set on the first STATE_CONNECTED report and reset by each connectDevice and disconnect.
    private var linkEstablished = false

    // Scan callbacks arrive on a Bluetooth thread and are posted to the handler before they touch
    // state.
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post {
                if (scanner != null) listener?.onDevice(ObdDevice(result.device.address, result.scanRecord?.deviceName ?: "", result.rssi))
            }
        }

        override fun onScanFailed(errorCode: Int) {
            handler.post { scanner = null; listener?.onState(ObdPhase.FAILED, "connection_failed") }
        }
    }

    private fun available(): BluetoothAdapter? {
        val adapter = adapter
        if (adapter == null) listener?.onState(ObdPhase.FAILED, "bluetooth_unsupported")
        else if (!adapter.isEnabled) listener?.onState(ObdPhase.FAILED, "bluetooth_off")
        else return adapter
        return null
    }

    override fun startScan() {
        val scanner = available()?.bluetoothLeScanner ?: return
        try {
            // With no filters, every advertising device is reported; low-latency mode gives faster
            // results at a higher power cost.
            scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
            this.scanner = scanner
        } catch (error: SecurityException) {
            listener?.onState(ObdPhase.FAILED, "bluetooth_denied")
        }
    }

    override fun connectDevice(device: ObdDevice) {
        val adapter = available() ?: return
        linkEstablished = false
        gatt = try {
            // autoConnect false asks for a direct connection, and TRANSPORT_LE forces a Low Energy
            // link. Each attempt gets a fresh callback object.
            adapter.getRemoteDevice(device.identifier).connectGatt(context, false, callback(), BluetoothDevice.TRANSPORT_LE)
        } catch (error: SecurityException) {
            return fail("bluetooth_denied")
        } catch (error: IllegalArgumentException) {
            return fail("connection_failed")
        }
        // connectGatt returned no object; this is reported without calling disconnect.
        if (gatt == null) listener?.onState(ObdPhase.FAILED, "connection_busy")
    }

    private fun callback() = object : BluetoothGattCallback() {
        private fun current(gatt: BluetoothGatt, action: () -> Unit) {
            handler.post { if (gatt == this@AndroidObdTransport.gatt) action() }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = current(gatt) {
            val failure = obdGattFailureCode(status, newState, linkEstablished, adapter?.isEnabled == true)
            if (failure != null) {
                disconnect()
                listener?.onState(ObdPhase.FAILED, failure)
            } else if (newState == BluetoothProfile.STATE_CONNECTED && !linkEstablished) {
                linkEstablished = true
                if (!gatt.discoverServices()) fail("connection_failed")
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = current(gatt) {
            val characteristics = gatt.services.flatMap { it.characteristics }
            val notify = characteristics.firstOrNull { it.properties and (PROPERTY_NOTIFY or PROPERTY_INDICATE) != 0 }
            // A writable characteristic in the notifying one's service is preferred; failing that,
            // the first writable one anywhere is used.
            writer = characteristics.firstOrNull { it.service == notify?.service && it.properties and (PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE) != 0 }
                ?: characteristics.firstOrNull { it.properties and (PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE) != 0 }
            val descriptor = notify?.getDescriptor(ClientConfigurationDescriptor)
            if (status != BluetoothGatt.GATT_SUCCESS || notify == null || writer == null || descriptor == null) return@current fail("incompatible_device")
            val value = if (notify.properties and PROPERTY_NOTIFY != 0) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            descriptor.value = value
            // setCharacteristicNotification only enables local delivery. The descriptor write
            // tells the device to send, and its result arrives in onDescriptorWrite.
            if (!gatt.setCharacteristicNotification(notify, true) || !gatt.writeDescriptor(descriptor)) {
                fail("notification_failed")
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = current(gatt) {
            if (status == BluetoothGatt.GATT_SUCCESS) listener?.onState(ObdPhase.INITIALIZING, "initializing")
            else fail("notification_failed")
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // The bytes are copied on the Bluetooth thread before posting, so a later notification
            // on the same characteristic object cannot change them before the handler runs.
            val data = characteristic.value?.copyOf() ?: return
            current(gatt) { listener?.onData(data) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = current(gatt) {
            if (status != BluetoothGatt.GATT_SUCCESS) fail("write_failed")
        }
    }

    private fun fail(code: String) {
        disconnect()
        listener?.onState(ObdPhase.FAILED, code)
    }

    override fun writeData(data: ByteArray) {
        val gatt = gatt
        val writer = writer
        // A writer without PROPERTY_WRITE allows only unacknowledged writes and gets
        // WRITE_TYPE_NO_RESPONSE. Otherwise the acknowledged default is used, and its result comes
        // back in onCharacteristicWrite.
        val type = if (writer != null && writer.properties and PROPERTY_WRITE == 0) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        writer?.writeType = type
        writer?.value = data
        if (gatt == null || writer == null || !gatt.writeCharacteristic(writer)) {
            // The failure is reported later on the handler, not inside this call, and only if the
            // connection has not changed. With no connection at all, both sides are null, so
            // write_failed is still reported.
            handler.post { if (gatt == this.gatt) fail("write_failed") }
        }
    }

    override fun disconnect() {
        scanner?.let { runCatching { it.stopScan(scanCallback) } }
        scanner = null
        gatt?.let { runCatching { it.disconnect(); it.close() } }
        // Clearing gatt makes queued callbacks from the closed connection do nothing. disconnect
        // itself tells the listener nothing.
        gatt = null
        writer = null
        linkEstablished = false
    }
}
