/*
 * Holds a plan's display name, price, subtitle and optional trial days.
 */
package com.telnovel.tesla.app

data class MembershipPurchasePlanPresentation(
    val name: String,
    val price: String,
    val subtitle: String,
    val trialDurationDays: Int?
)
