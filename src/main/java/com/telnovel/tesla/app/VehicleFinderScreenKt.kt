package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.Unit

private fun readPhoneTrackingState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePhoneTrackingState(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

fun requestPhoneLocationClick(vehicle: State<(VehicleFinderAction) -> Unit>) {
    dispatcherOf(vehicle)(VehicleFinderAction.RequestPhoneLocation)
}

@Composable
fun lifecycleTrackingEffect(
    lifecycleOwner: LifecycleOwner,
    phoneTrackingState: MutableState<Boolean>,
) = DisposableEffect(lifecycleOwner) {
    // Mirrors whether the owner is currently at least RESUMED on every lifecycle event.
    val observer = LifecycleEventObserver { _, _ ->
        val isResumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        writePhoneTrackingState(phoneTrackingState, isResumed)
    }
    // Adding the observer replays events up to the current state, so the flag is set at once; a
    // new owner re-keys the effect and moves the observer.
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

@Composable
fun phoneTrackingEffect(
    wirelessWakeupRefreshActive: Boolean,
    vehicle: State<(VehicleFinderAction) -> Unit>,
) = DisposableEffect(wirelessWakeupRefreshActive) {
    // Keyed on the flag, each change disposes the previous run before this one starts, so on and
    // off requests for MAP_PAGE stay paired.
    if (wirelessWakeupRefreshActive) {
        dispatcherOf(vehicle)(
            VehicleFinderAction.SetPhoneTracking(
                active = true,
                owner = FinderPhoneTrackingOwner.MAP_PAGE,
            ),
        )
    }
    onDispose {
        // The check uses the key captured by this run, so only a run that switched tracking on
        // switches it off, whether the flag turns false or the effect leaves composition.
        if (wirelessWakeupRefreshActive) {
            dispatcherOf(vehicle)(
                VehicleFinderAction.SetPhoneTracking(
                    active = false,
                    owner = FinderPhoneTrackingOwner.MAP_PAGE,
                ),
            )
        }
    }
}

private fun readPhoneTrackingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePhoneTrackingFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

// Phone location requests go to their own handler; every other action is forwarded unchanged.
fun routeFinderAction(
    action: VehicleFinderAction,
    onRequestPhoneLocation: () -> Unit,
    onFinderAction: (VehicleFinderAction) -> Unit,
) {
    if (action == VehicleFinderAction.RequestPhoneLocation) onRequestPhoneLocation() else onFinderAction(action)
}
