/*
 * Normalizes a VIN by trimming and uppercasing it, and throws IllegalArgumentException unless
 * exactly 17 characters remain, drawn from digits and from letters other than I, O and Q.
 */
package com.telnovel.tesla.vehicleble

fun requireCanonicalVin(vin: String): String {
    val normalized = vin.trim().uppercase()
    require(normalized.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$"))) {
        "VIN must contain 17 canonical characters"
    }
    return normalized
}

@JvmName("requireCanonicalVinOf")
fun String.requireCanonicalVin(): String = requireCanonicalVin(this)
