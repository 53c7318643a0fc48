/*
 * Card pieces for the trip history list, plus two helpers that track which row is swiped open. A
 * caller holding one revealedTripId state passes a revealed flag to each TripSwipeDeleteRow and
 * routes onRevealedChange to setTripReveal. Because that state holds a single id, at most one row
 * is open at a time. A row's offset follows the finger during a drag and otherwise animates to its
 * open or closed position. Deleting goes through a confirmation dialog that closes the row before
 * onDelete runs.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.TripSummary
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.math.roundToInt

internal val TripMuted: Color = MaodouColors.secondaryText

private val TripCardShape = RoundedCornerShape(16.dp)

@Composable
internal fun TripInlineNotice(text: String, modifier: Modifier = Modifier) {
    MaodouText(text, modifier = modifier.fillMaxWidth(), color = TripMuted, fontSize = 12.sp)
}

/** A card holding one state message; a retry action when onRetry is given, a spinner while loading. */
@Composable
internal fun TripStateCard(
    text: String,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    loading: Boolean = false,
) {
    Row(
        modifier.fillMaxWidth().background(MaodouColors.cardBackground, TripCardShape).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner sits before the text, and the retry button after it.
        if (loading) CircularProgressIndicator(Modifier.size(16.dp), MaodouColors.primaryText, 2.dp)
        // The weight makes the text take the free width, pushing the retry button to the end.
        MaodouText(text, modifier = Modifier.weight(1f), color = TripMuted)
        if (onRetry != null) TextButton(onClick = onRetry) { MaodouText("重试") }
    }
}

/**
 * One tappable card with two lines: start and end names, then date, distance and duration. Each
 * endpoint passes its name, placeNamesEnabled and a fixed fallback label to tripShareEndpoint.
 */
@Composable
internal fun TripTicketCard(
    trip: TripSummary,
    speedUnit: SpeedUnitPreference,
    placeNamesEnabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().background(MaodouColors.cardBackground, TripCardShape).clickable(onClick = onClick).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        MaodouText(
            "${tripShareEndpoint(trip.start?.name, placeNamesEnabled, "起点")} → ${tripShareEndpoint(trip.end?.name, placeNamesEnabled, "终点")}",
            color = MaodouColors.primaryText,
        )
        MaodouText(
            "${tripShareDateTime(trip.startedAt)}  ${tripDistanceText(trip.distanceKilometers, speedUnit)}  ${tripShareDuration(trip.durationSeconds)}",
            color = TripMuted,
            fontSize = 12.sp,
        )
    }
}

/** A trip card that swipes left to reveal a delete action; deleting asks for confirmation first. */
@Composable
internal fun TripSwipeDeleteRow(
    trip: TripSummary,
    speedUnit: SpeedUnitPreference,
    placeNamesEnabled: Boolean,
    revealed: Boolean,
    onRevealedChange: (String, Boolean) -> Unit,
    onDelete: (TripSummary) -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The reveal width in pixels; for example, at density 3 the 88dp width is 264 px.
    val revealWidth = with(LocalDensity.current) { 88.dp.toPx() }
    val confirmDelete = remember { mutableStateOf(false) }
    // Null whenever no drag is in progress, which hands the offset back to the animation.
    val dragOffset = remember { mutableStateOf<Float?>(null) }
    // The gesture handler restarts only when its keys change. These updated states let it read the
    // current revealed flag and callback without restarting.
    val rowRevealed = rememberUpdatedState(revealed)
    val setReveal = rememberUpdatedState(onRevealedChange)
    // A revealed row animates to minus revealWidth, sliding the card left to uncover the delete
    // button.
    val animatedOffset = animateFloatAsState(if (revealed) -revealWidth else 0f, label = "tripSwipe")
    val offset by remember { derivedOffset(dragOffset, animatedOffset) }
    Box(modifier.fillMaxWidth()) {
        // The delete button sits under the card at the right end and is uncovered as the card
        // moves left.
        Row(Modifier.matchParentSize(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { confirmDelete.value = true }) { TripDeleteLabel() }
        }
        Box(
            Modifier
                .offset { IntOffset(offset.roundToInt(), 0) }
                .pointerInput(trip.tripId, confirmDelete.value, TripSwipeDeleteRowPointerInput(confirmDelete, revealWidth, trip, rowRevealed, animatedOffset, dragOffset, setReveal)),
        ) {
            TripTicketCard(trip, speedUnit, placeNamesEnabled, onClick)
        }
    }
    // On confirm, the row is closed through onRevealedChange before onDelete runs, so no revealed
    // id is left behind for the deleted trip.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    onRevealedChange(trip.tripId, false)
                    onDelete(trip)
                }) { TripDeleteLabel() }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { TripCancelLabel() } },
            title = { TripDeleteConfirmTitle() },
            text = { TripDeleteConfirmText() },
        )
    }
}

/**
 * A live drag offset takes priority over the animated one; once it is null, the animation drives
 * the card.
 */
private fun derivedOffset(dragOffset: MutableState<Float?>, animatedOffset: androidx.compose.runtime.State<Float>) =
    androidx.compose.runtime.derivedStateOf { dragOffset.value ?: animatedOffset.value }

/** A tap on a row closes any revealed row; only a tap with no row revealed opens the trip. */
internal fun openTrip(onNavigate: (AppRoute) -> Unit, revealedTripId: MutableState<String?>, tripId: String) {
    // A tap while any row is open only closes that row, even when the tap lands on a different
    // row.
    if (revealedTripId.value != null) {
        revealedTripId.value = null
    } else {
        onNavigate(AppRoute.TripDetail(tripId))
    }
}

/**
 * Example: with "a" open, setTripReveal for "b" with true opens "b". The same call with false
 * leaves "a" open, so a close from a row that is not open changes nothing.
 */
internal fun setTripReveal(revealedTripId: MutableState<String?>, tripId: String, shouldReveal: Boolean) {
    revealedTripId.value = when {
        shouldReveal -> tripId
        revealedTripId.value == tripId -> null
        else -> revealedTripId.value
    }
}
