/*
 * Immutable set of display text for a charging access message and its action.
 */
package com.telnovel.tesla.app

data class CurrentChargingAccessPresentation(
    val title: String,
    val detail: String,
    val actionTitle: String
)
