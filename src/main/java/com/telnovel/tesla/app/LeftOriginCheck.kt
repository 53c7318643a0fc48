/*
 * True when the user has left the origin: the route stack is no longer the same list instance, the
 * destination changed, or the app went to the background.
 */
package com.telnovel.tesla.app

internal fun leftOriginCheck(
    current: List<AppRoute>,
    destination: AppDestination,
    foreground: Boolean,
    origin: List<AppRoute>,
    originDestination: AppDestination
): Boolean = current !== origin || destination != originDestination || !foreground
