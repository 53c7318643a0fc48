/*
 * Maps a theme data snapshot to a dashboard Bluetooth state, keeping the generated class name
 * DashboardBluetoothStatusKt.
 */
@file:JvmName("DashboardBluetoothStatusKt")

package com.telnovel.tesla.app

import com.telnovel.tesla.model.ThemeDataSnapshot

fun resolveDashboardBluetoothStatus(snapshot: ThemeDataSnapshot): DashboardBluetoothStatus =
    when {
        // Branch order matters, because connecting is only checked when not connected.
        snapshot.vehicleBluetoothConnected &&
            snapshot.vehicleDriveUpdatedAt != null -> DashboardBluetoothStatus.CONNECTED
        snapshot.vehicleBluetoothConnected -> DashboardBluetoothStatus.STALE
        snapshot.vehicleBluetoothConnecting -> DashboardBluetoothStatus.CONNECTING
        else -> DashboardBluetoothStatus.DISCONNECTED
    }
