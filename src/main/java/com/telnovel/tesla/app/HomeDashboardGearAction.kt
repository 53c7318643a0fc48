/*
 * Result of HomeDashboardGearPolicy.update: nothing, enter dashboard, or return home.
 */
package com.telnovel.tesla.app

internal enum class HomeDashboardGearAction {
    NONE,
    ENTER_DASHBOARD,
    RETURN_HOME,
}
