/*
 * Fixed composables for the data center screen: a full-size trip summary header, and
 * shell content that shows DataCenterShell on the trips section using that header.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Applies the incoming header padding first, then adds 104 dp more at the bottom on top of it.
 */
@Composable
internal fun BoxScope.DataCenterTripSummaryHeader(headerPadding: PaddingValues) {
  DataCenterTripSummaryFixture(Modifier.fillMaxSize().padding(headerPadding).padding(bottom = 104.dp))
}

/**
 * The selection callback does nothing, so the trips section stays selected whatever is tapped.
 */
@Composable
internal fun DataCenterShellContent() {
  DataCenterShell(selectedSection = DataCenterSection.TRIPS,
    tripRecordingEnabled = true,
    onSelect = {  },
    content = { DataCenterTripSummaryHeader(it) })
}
