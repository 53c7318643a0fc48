/*
 * Reduces each requirement set to whether it contains PHONE_BATTERY and forwards that Boolean
 * downstream, passing repeated values through unchanged.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataRequirement
import kotlinx.coroutines.flow.FlowCollector

class PhoneBatteryMapCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Set<ThemeDataRequirement>> {
    override suspend fun emit(value: Set<ThemeDataRequirement>) {
        downstream.emit(ThemeDataRequirement.PHONE_BATTERY in value)
    }
}
