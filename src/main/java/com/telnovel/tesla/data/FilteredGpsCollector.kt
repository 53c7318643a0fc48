package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix
import kotlinx.coroutines.flow.FlowCollector

/** Forwards a fix only when it is the lease's current phone fix. */
internal class FilteredGpsCollector(
    private val collector: FlowCollector<DeviceLocationFix>,
    private val repository: LiveThemeDataRepository,
    private val lease: LiveThemeDataRepository.RouteLease,
) : FlowCollector<DeviceLocationFix> {
    /**
     * Forwards only a fix equal to the lease's current phone fix. When there is no current fix,
     * every fix is dropped.
     */
    override suspend fun emit(value: DeviceLocationFix) {
        if (optionalPhoneFix(repository, lease) == value) collector.emit(value)
    }
}
