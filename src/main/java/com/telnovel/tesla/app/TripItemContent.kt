/*
 * Shows one trip entry either as a tappable card or as a swipe-to-delete row, depending on offline
 * read-only mode. One shared MutableState holds the id of the row revealed for deletion. Each row
 * compares its own id against that value and changes it through setTripReveal. Opening a trip goes
 * through openTrip with the same state.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.TripSummary

/** One trip row of the history list: a plain card when read-only offline, else a swipe-to-delete row. */
@Composable
internal fun LazyItemScope.TripItemContent(
    trip: TripSummary,
    offlineReadOnly: Boolean,
    speedUnit: SpeedUnitPreference,
    placeNamesEnabled: Boolean,
    revealedTripId: MutableState<String?>,
    onNavigate: (AppRoute) -> Unit,
    onDelete: (TripSummary) -> Unit,
) {
    if (offlineReadOnly) {
        val onOpen = remember(revealedTripId, onNavigate, trip) {
            { openTrip(onNavigate, revealedTripId, trip.tripId) }
        }
        TripTicketCard(
            trip = trip,
            speedUnit = speedUnit,
            placeNamesEnabled = placeNamesEnabled,
            onClick = onOpen,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    } else {
        // True only when this row's tripId equals the single stored id.
        val revealed = revealedTripId.value == trip.tripId
        // Keyed only on the shared state because the trip id arrives as a parameter, so the same
        // lambda is kept across recompositions.
        val setRevealed = remember(revealedTripId) {
            { tripId: String, shouldReveal: Boolean ->
                setTripReveal(revealedTripId, tripId, shouldReveal)
            }
        }
        val onOpen = remember(revealedTripId, onNavigate, trip) {
            { openTrip(onNavigate, revealedTripId, trip.tripId) }
        }
        TripSwipeDeleteRow(
            trip = trip,
            speedUnit = speedUnit,
            placeNamesEnabled = placeNamesEnabled,
            revealed = revealed,
            onRevealedChange = setRevealed,
            onDelete = onDelete,
            onClick = onOpen,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}
