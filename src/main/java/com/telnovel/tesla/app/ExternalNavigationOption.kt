package com.telnovel.tesla.app

/** A navigation app option with its availability. */
data class ExternalNavigationOption(
    val id: String,
    val displayName: String,
    val available: Boolean,
)
