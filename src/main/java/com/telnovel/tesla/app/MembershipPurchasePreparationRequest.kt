/*
 * Bundles the product with the callbacks MembershipPurchasePreparation invokes, each receiving id,
 * which defaults to a fresh random UUID string.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.MembershipProduct
import java.util.UUID

internal data class MembershipPurchasePreparationRequest(
    val product: MembershipProduct,
    val onStarted: (String) -> Boolean,
    val onReady: (
        String,
        MembershipProduct,
        AccountSnapshot,
        () -> Boolean
    ) -> Unit,
    val onCancelled: (String) -> Unit,
    val onFailure: (String, String) -> Unit,
    val id: String = UUID.randomUUID().toString()
)
