package com.telnovel.tesla.app

import androidx.compose.material3.SnackbarHostState

internal suspend fun showVehicleAuthorizationFailure(
    snackbarHostState: SnackbarHostState,
    outcome: VehicleAuthorizationContinuation,
) {
    // showSnackbar suspends until the snackbar is dismissed or its action is taken.
    snackbarHostState.showSnackbar(vehicleAuthorizationFailureMessage(outcome))
}
