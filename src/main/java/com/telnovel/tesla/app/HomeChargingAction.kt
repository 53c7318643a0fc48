/*
 * Closed set of home charging commands; only SetLimit carries data, a percent.
 */
package com.telnovel.tesla.app

sealed interface HomeChargingAction {
    data object Start : HomeChargingAction
    data object Stop : HomeChargingAction
    data object OpenPort : HomeChargingAction
    data class SetLimit(val percent: Int) : HomeChargingAction
}
