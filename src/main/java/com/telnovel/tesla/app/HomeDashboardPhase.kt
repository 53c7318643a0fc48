/*
 * Stages the home screen and dashboard move through during transitions.
 */
package com.telnovel.tesla.app

internal enum class HomeDashboardPhase {
    HOME,
    PREPARING,
    EXITING,
    FINISHING,
    DASHBOARD,
    RETURN_BACKGROUND,
    RETURN_VEHICLE,
}
