/*
 * Enumerates the seven states a dashboard run can report.
 */
package com.telnovel.tesla.app

enum class DashboardRunPhase {
    LOADING,
    READY,
    EMPTY,
    ERROR,
    LOCATION_PERMISSION_REQUIRED,
    AUTHORIZATION_REQUIRED,
    MEMBERSHIP_REQUIRED,
}
