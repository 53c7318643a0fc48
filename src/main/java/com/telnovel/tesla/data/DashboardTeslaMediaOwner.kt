/*
 * Identifies a cached vehicle row by its VIN, and its account by a digest of environment, issuer,
 * subject and authorization generation.
 */
package com.telnovel.tesla.data

internal data class DashboardTeslaMediaOwner(
    val environment: String,
    val issuer: String,
    val subject: String,
    val authorizationGeneration: String,
    val vin: String,
) {
    internal val accountKey: String
        get() = mediaCacheDigest(environment, issuer, subject, authorizationGeneration)
}
