package com.telnovel.tesla.app

/**
 * Holds capability display text with separate authorized and granted flags.
 */
internal data class CapabilityPresentation(
    val text: String,
    val authorized: Boolean,
    val granted: Boolean,
)
