/*
 * Packages an owner, revision and place as a no-argument Boolean check that delegates to the
 * model's ownsAddressRequest on each call.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace

internal class RouteOwnershipFix(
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
