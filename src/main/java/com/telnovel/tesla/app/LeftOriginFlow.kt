/*
 * Suspends until the combined route stack, destination and foreground flows first show the user
 * has left the origin. It only ever returns true, so callers bound the wait with a timeout.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

internal suspend fun leftOriginFlow(
    viewModel: MainViewModel,
    origin: List<AppRoute>,
    originDestination: AppDestination
): Boolean = combine(
    viewModel.routeStack,
    viewModel.selectedDestination,
    viewModel.applicationForeground
) { current, destination, foreground ->
    leftOriginCheck(current, destination, foreground, origin, originDestination)
}.first { leftOriginResult(it) }
