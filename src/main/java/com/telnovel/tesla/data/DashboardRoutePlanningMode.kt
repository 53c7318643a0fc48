/*
 * Two planning modes; DashboardRoutePlanningOptions defaults to LIVE.
 */
package com.telnovel.tesla.data

enum class DashboardRoutePlanningMode {
  LIVE,
  STEPS_ONLY
}
