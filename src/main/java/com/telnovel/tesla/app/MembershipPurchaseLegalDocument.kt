/*
 * Identifies one of three legal documents: terms, privacy, or membership and renewal.
 */
package com.telnovel.tesla.app

internal enum class MembershipPurchaseLegalDocument {
    TERMS,
    PRIVACY,
    MEMBERSHIP_AND_RENEWAL
}
