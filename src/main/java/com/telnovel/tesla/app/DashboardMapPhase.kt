/*
 * Lists the three phases a dashboard map can be in.
 */
package com.telnovel.tesla.app

internal enum class DashboardMapPhase {
    LOCATION,
    WAITING,
    FOLLOWING,
}
