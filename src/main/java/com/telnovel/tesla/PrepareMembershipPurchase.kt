/*
 * Adapts the view model's membership purchase preparation, an extension imported from the app
 * package, into a function value taking the preparation request.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainViewModel
import com.telnovel.tesla.app.MembershipPurchasePreparationRequest
import com.telnovel.tesla.app.prepareMembershipPurchase

internal class PrepareMembershipPurchase(
    private val viewModel: MainViewModel
) : (MembershipPurchasePreparationRequest) -> Unit {

    override fun invoke(request: MembershipPurchasePreparationRequest) {
        viewModel.prepareMembershipPurchase(request)
    }
}
