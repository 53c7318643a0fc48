/*
 * Renders one charging event from the list as a session card, marked current while it is charging;
 * opening the card sends the state's openSession result to the adapter.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telnovel.tesla.model.ChargingEvent
import java.time.Instant

@Composable
private fun LazyItemScope.ChargingEventItem(
    index: Int,
    items: List<ChargingEvent>,
    referenceNow: Instant,
    state: ChargingHistoryUiState,
    adapter: ChargingFeatureAdapter,
) {
    // Indexing throws if index is outside items, so callers must pass a valid position.
    val event = items[index]

    // Taps dispatch the event captured here, not a fresh index lookup.
    ChargingSessionCard(
        session = event,
        isCurrent = event.charging,
        onOpen = { adapter.dispatch(state.openSession(event)) },
        onLocation = null,
    )
}
