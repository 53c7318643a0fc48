/*
 * Actions the home vehicle entry can trigger when the user taps it.
 */
package com.telnovel.tesla.app

internal enum class HomeVehicleEntryAction {
  OPEN_AUTHORIZATION_MANAGEMENT,
  OPEN_APP_SETTINGS,
  OPEN_MEMBERSHIP,
  ENTER_HOME_DRIVING_MODE,
  OPEN_DASHBOARD,
  NONE,
}
