/*
 * Lists the runtime permissions that OBD Bluetooth use needs on the running Android version, and
 * reports whether every one is granted.
 */
package com.telnovel.tesla.data.obd

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object AndroidObdPermissions {
    /**
     * Android 12 and later need Bluetooth scan and connect. Earlier versions need fine location.
     */
    fun required(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun granted(context: Context): Boolean = required().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
