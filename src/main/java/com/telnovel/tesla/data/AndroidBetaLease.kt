/*
 * Validation time, validation uptime and expiry, all read by allowsOffline.
 */
package com.telnovel.tesla.data

data class AndroidBetaLease(
    val validatedAt: Long,
    val validatedUptime: Long,
    val validUntil: Long
)
