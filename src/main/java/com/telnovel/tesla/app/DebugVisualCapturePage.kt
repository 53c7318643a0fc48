/*
 * One capture page: an id plus an optional destination, route and data section.
 */
package com.telnovel.tesla.app

internal data class DebugVisualCapturePage(
    val id: String,
    val destination: AppDestination = AppDestination.PROFILE,
    val route: AppRoute? = null,
    val dataSection: DataCenterSection? = null
)
