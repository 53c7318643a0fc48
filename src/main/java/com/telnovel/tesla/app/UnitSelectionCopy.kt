package com.telnovel.tesla.app

/**
 * User-facing strings for the unit selection page.
 */
data class UnitSelectionCopy(
    val pageTitle: String,
    val back: String,
    val selected: String,
)
