/*
 * Holds membership products; unless passed, availableProductIds is every product's ID when
 * available is true, otherwise empty.
 */
package com.telnovel.tesla.model

data class WeChatMembershipCatalog(
    val available: Boolean,
    val appId: String?,
    val reason: String?,
    val products: List<MembershipProduct>,
    val availableProductIds: Set<String> = if (available) products.map { it.productId }.toSet() else emptySet()
)
