/*
 * Works out whether the home-screen landscape hint shows and counts how often it has appeared. The
 * stored count, together with per-visit counted and dismissed flags, decides visibility. An effect
 * records each presentation and resets the flags as conditions change. The caller gets the
 * visibility and a dismiss callback.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode

@Composable
fun rememberHomeLandscapeHint(
    state: HomeVehicleEntryState,
    landscape: Boolean,
    homeVisible: Boolean,
    persistPresentations: Boolean,
    accountResolved: Boolean = true,
): HomeLandscapeHintPresentation {
    val context = LocalContext.current.applicationContext
    // Previews never persist the presentation count.
    val persist = persistPresentations && !LocalInspectionMode.current
    val store = remember(
        context,
        persist,
    ) {
        // Without persistence the store gets no context, so the count lives only in memory.
        HomeLandscapeHintStore(
            context.takeIf { persist },
        )
    }
    var presentationCount by remember(store) {
        // Read once per store; later values come from the return of recordPresentation.
        mutableIntStateOf(store.readPresentationCount())
    }
    var counted by remember { mutableStateOf(false) }
    var dismissed by remember { mutableStateOf(false) }
    val visible = homeLandscapeVehicleEntryVisible(
        state = state,
        landscape = landscape,
        homeVisible = homeVisible,
        presentationCount = presentationCount,
        presentationCounted = counted,
        dismissed = dismissed,
    )

    LaunchedEffect(landscape, homeVisible, state, visible, accountResolved) {
        // Leaving landscape or the home screen begins a new visit, so this visit's flags are
        // cleared.
        if (!landscape || !homeVisible) {
            counted = false
            dismissed = false
        }
        if (state != HomeVehicleEntryState.READY_TO_DRIVE) {
            dismissed = false
        }
        if (
            accountResolved &&
            shouldCountHomeLandscapeConnectedHint(
                state = state,
                visible = visible,
                presentationCount = presentationCount,
                presentationCounted = counted,
            )
        ) {
            presentationCount = store.recordPresentation()
            // Setting counted lets later runs of this effect in the same visit see the
            // presentation as already recorded.
            counted = true
        }
    }

    // Keyed on landscape and state so the lambda checks their latest values; outside landscape
    // ready-to-drive it does nothing.
    val dismissForDashboard = remember(landscape, state) {
        {
            if (landscape && state == HomeVehicleEntryState.READY_TO_DRIVE) {
                dismissed = true
            }
        }
    }
    return HomeLandscapeHintPresentation(
        visible = visible,
        dismissForDashboard = dismissForDashboard,
    )
}
