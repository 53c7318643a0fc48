/*
 * Exposes a stream of optional phone battery levels for the dashboard to collect.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.flow.Flow

internal interface DashboardPhoneBatteryProvider {
    fun levels(): Flow<Int?>
}
