package com.telnovel.tesla.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The slogan as a list item gets 16dp side padding and 24dp above
 * and below.
 */
@Composable
internal fun LazyItemScope.MembershipPurchaseSloganItem() {
    MembershipPurchaseSlogan(
        modifier = Modifier.padding(
            start = 16.dp,
            top = 24.dp,
            end = 16.dp,
            bottom = 24.dp
        )
    )
}
