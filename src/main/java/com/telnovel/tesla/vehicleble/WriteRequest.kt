/*
 * Passes the request bytes unchanged to the transport's drive-request writer.
 */
package com.telnovel.tesla.vehicleble

suspend fun DefaultVehicleBleManager.writeRequest(request: ByteArray) {
    transport.writeDriveRequest(request)
}
