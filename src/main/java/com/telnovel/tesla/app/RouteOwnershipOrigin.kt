/*
 * Captures an address-detail owner, revision and place behind a plain () -> Boolean, so each call
 * re-evaluates the model's ownsAddressRequest with them.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace

internal class RouteOwnershipOrigin(
    private val model: MainViewModel,
    private val owner: AppRoute.AddressDetail,
    private val revision: Long,
    private val place: AddressPlace
) : () -> Boolean {

    override fun invoke(): Boolean =
        model.ownsAddressRequest(
            owner,
            revision,
            place
        )
}
