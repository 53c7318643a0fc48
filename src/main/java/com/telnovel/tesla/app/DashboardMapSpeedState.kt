/*
 * Mutable holder with no logic of its own; every field starts at false or zero.
 */
package com.telnovel.tesla.app

internal class DashboardMapSpeedState {
    var initialized = false
    var level = 0
    var pending = false
    var candidate = 0
    var since = 0.0
}
