/*
 * Names the three states of dashboard navigation: waiting for GPS, matching, following.
 */
package com.telnovel.tesla.model

enum class DashboardNavigationPhase {
    WAITING_FOR_GPS,
    MATCHING,
    FOLLOWING
}
