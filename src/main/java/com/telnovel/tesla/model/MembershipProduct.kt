/*
 * Links a plan to a product id, an optional localized price, and an autoRenew flag that defaults
 * to false.
 */
package com.telnovel.tesla.model

data class MembershipProduct(
    val plan: MembershipPlan,
    val productId: String,
    val localizedPrice: String?,
    val autoRenew: Boolean = false,
)
