/*
 * Two-state flag for whether billing can be used for purchases.
 */
package com.telnovel.tesla.app

internal enum class MembershipPurchaseBillingAvailability {
    AVAILABLE,
    UNAVAILABLE
}
