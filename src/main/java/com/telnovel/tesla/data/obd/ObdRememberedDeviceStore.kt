/*
 * Records device identifiers by brand; lookup returns null when nothing is stored.
 */
package com.telnovel.tesla.data.obd

interface ObdRememberedDeviceStore {
    fun deviceForBrand(brand: String): String?
    fun remember(brand: String, identifier: String)
}
