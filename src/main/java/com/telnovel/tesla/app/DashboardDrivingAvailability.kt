/*
 * Declares four distinct constants for driving availability, with no fields or behavior.
 */
package com.telnovel.tesla.app

internal enum class DashboardDrivingAvailability {
    AVAILABLE,
    WAITING_FOR_WEB_CATALOG,
    MISSING_WEB_RELEASE,
    EMPTY_FAVORITES
}
