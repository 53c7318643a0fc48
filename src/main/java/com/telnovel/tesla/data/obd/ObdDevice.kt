/*
 * Holds a found OBD device. The suffix keeps the last six letters or digits of its identifier, so
 * ab-12-cd-34 gives 12cd34.
 */
package com.telnovel.tesla.data.obd

data class ObdDevice(val identifier: String, val name: String, val rssi: Int? = null) {
    val identifierSuffix: String get() =
        identifier.filter { it.isLetterOrDigit() }.takeLast(6)
}
