/*
 * Shows the charging-history loading row: a lazy-list item wrapper calls a plain composable that
 * centres a small spinner in a padded full-width box, so the spinner also works outside a list.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * The receiver limits calls to lazy list items; no modifier is passed, so the default applies.
 */
@Composable
internal fun LazyItemScope.ChargingHistoryLoadingItem() {
    ChargingHistoryLoadingState()
}

/** The history list's loading row: a centred spinner while the first page loads. */
@Composable
internal fun ChargingHistoryLoadingState(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
        // Positional arguments are modifier, colour and stroke width: a 24 dp ring, 2 dp thick.
        CircularProgressIndicator(Modifier.size(24.dp), MaodouColors.primaryText, 2.dp)
    }
}
