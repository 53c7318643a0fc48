/*
 * Write chunk size is the clamped MTU minus 3; for example, 185 gives 182.
 */
package com.telnovel.tesla.vehicleble

const val TESLA_BLE_DEFAULT_MTU = 23

const val TESLA_BLE_REQUESTED_MTU = 517

fun teslaBleWriteChunkLimit(mtu: Int): Int = (mtu.coerceIn(TESLA_BLE_DEFAULT_MTU, TESLA_BLE_REQUESTED_MTU) - 3)
    .coerceAtMost(512)
