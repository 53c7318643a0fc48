/*
 * Reports whether the home and work saved places are each configured.
 */
package com.telnovel.tesla.app

data class AddressSavedPlaceShortcuts(
    val homeConfigured: Boolean,
    val workConfigured: Boolean
)
