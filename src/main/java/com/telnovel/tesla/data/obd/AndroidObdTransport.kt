package com.telnovel.tesla.data.obd

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile

fun obdGattFailureCode(
    status: Int, newState: Int, linkEstablished: Boolean, bluetoothEnabled: Boolean
): String? = when {
    // A failure is anything but a successful, still-connected state. Bluetooth being off outranks
    // a dropped link.
    status == BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED ->
        null
    !bluetoothEnabled -> "bluetooth_off"
    linkEstablished -> "disconnected"
    else -> "connection_failed"
}
