package com.telnovel.tesla.app

/**
 * Two keys are equal only when both id and sha256 match.
 */
data class WebV2PackageKey(val id: String, val sha256: String)
