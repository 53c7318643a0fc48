/*
 * Holds a purchase action's title, its enabled flag and an optional unavailable reason.
 */
package com.telnovel.tesla.app

internal data class MembershipPurchaseActionPresentation(
    val title: String,
    val enabled: Boolean,
    val unavailableReason: String?
)
