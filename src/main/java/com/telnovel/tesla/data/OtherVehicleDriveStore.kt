/*
 * Reads and writes one string value per brand; write reports success as a Boolean.
 */
package com.telnovel.tesla.data

interface OtherVehicleDriveStore {
    fun read(brand: String): String?
    fun write(brand: String, value: String): Boolean
}
