/*
 * Wraps a requirement-set flow as a Boolean flow through PhoneBatteryMapCollector, so each set
 * emission yields one flag, and collecting it collects the upstream.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataRequirement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PhoneBatteryMapFlow(
    private val upstream: Flow<Set<ThemeDataRequirement>>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PhoneBatteryMapCollector(collector))
    }
}
