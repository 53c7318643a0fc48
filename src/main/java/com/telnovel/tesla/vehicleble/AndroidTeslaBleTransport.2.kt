package com.telnovel.tesla.vehicleble

import java.security.MessageDigest

fun teslaBleAdvertisementMatches(
    expectedName: String,
    advertisedName: String?,
    cachedName: String?
): Boolean {
    // Spaces are removed and case is ignored; either name may match, and a null never does.
    return listOf(advertisedName, cachedName).any { candidate ->
        candidate?.replace(" ", "")?.equals(expectedName, ignoreCase = true) == true
    }
}

// Advertised name is "S" + hex of the first 8 bytes of the VIN's SHA-1 digest + "C".
fun teslaBleAdvertisementName(vin: String): String {
    val canonical = requireCanonicalVin(vin)
    val digest = MessageDigest.getInstance("SHA-1").digest(canonical.toByteArray(Charsets.US_ASCII))
    // Eight bytes give sixteen lowercase hex characters.
    val identifier = digest.take(8).joinToString("") { "%02x".format(it) }
    return "S${identifier}C"
}
