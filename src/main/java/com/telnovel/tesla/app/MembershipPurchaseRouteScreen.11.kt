package com.telnovel.tesla.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.ui.theme.MaodouTheme

/**
 * Renders the purchase screen for a member who still needs membership while billing is unavailable
 * and no products are loaded.
 */
@Composable
private fun MembershipPurchaseUnavailablePreview() {
    // remember keeps one state instance across recompositions.
    val state = remember {
        MembershipPurchasePageState(
            membership = MembershipSnapshot(state = MembershipState.REQUIRED),
            selectedChannel = MembershipPurchasePaymentChannel.WECHAT_PAY,
            productPhase = MembershipPurchaseProductPhase.NOT_LOADED,
            billingAvailability = MembershipPurchaseBillingAvailability.UNAVAILABLE,
            supportMessage = "微信支付尚未开通，暂时无法购买。",
        )
    }
    MaodouTheme {
        // Wraps the screen in the default page background, as other pages are.
        SelectedPageBackgroundSurface(
            preferences = PageBackgroundPreference(),
            modifier = Modifier.fillMaxSize(),
        ) {
            // All callbacks are no-ops in the preview.
            MembershipPurchaseRouteScreen(
                state,
                {},
                {},
                {},
                {},
                {},
                {},
            )
        }
    }
}
