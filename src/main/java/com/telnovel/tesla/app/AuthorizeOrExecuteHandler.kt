/*
 * Wraps authorizeOrExecute as a function object, so a single control callback carries the
 * membership flag, navigation, UI state and view captured at construction.
 */
package com.telnovel.tesla.app

import android.view.View

private class AuthorizeOrExecuteHandler(
    private val membershipExpired: Boolean,
    private val onNavigate: (AppRoute) -> Unit,
    private val state: AppUiState,
    private val view: View,
    private val onExecuteControl: (HomeVehicleControlRequest) -> Unit,
) : (RenderedVehicleControl) -> Unit {
    override fun invoke(control: RenderedVehicleControl) {
        // The expired-membership flag is passed as the unauthorized argument, and the invoked
        // control becomes the request.
        authorizeOrExecute(
            unauthorized = membershipExpired,
            navigate = onNavigate,
            appState = state,
            view = view,
            dispatchAction = onExecuteControl,
            request = control,
        )
    }
}
