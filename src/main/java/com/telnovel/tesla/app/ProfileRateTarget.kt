/*
 * Holds a required primary URL and an optional fallback URL.
 */
package com.telnovel.tesla.app

data class ProfileRateTarget(
    val primaryUrl: String,
    val fallbackUrl: String? = null
)
