/*
 * After a hold, opens phone login only if the user is still on the origin screen, in the
 * foreground, and signed out.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun CoroutineScope.promptNavigationDashboardLogin(
    holdMillis: Long,
    viewModel: MainViewModel,
    origin: List<AppRoute>,
    originDestination: AppDestination
) {
    // Waits up to holdMillis plus 500 ms; on timeout the result is null, so leftOrigin is false.
    val leftOrigin = withTimeoutOrNull(holdMillis + 500L) {
        leftOriginFlow(viewModel, origin, originDestination)
    } == true
    // Current values are checked again, using the same route-stack identity test as
    // leftOriginCheck.
    if (
        !leftOrigin &&
        viewModel.routeStack.value === origin &&
        viewModel.selectedDestination.value == originDestination &&
        viewModel.applicationForeground.value &&
        viewModel.appSessionUserId() == null
    ) {
        viewModel.navigate(AppRoute.PhoneLogin())
    }
}

/** The signed-in phone account's user id, or null while signed out. */
private fun MainViewModel.appSessionUserId(): String? =
    PhoneAccountRuntime.current(getApplication()).repository.state.value.userId
