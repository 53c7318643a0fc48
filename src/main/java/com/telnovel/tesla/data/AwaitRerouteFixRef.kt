/*
 * Adapts the reroute-fix wait into a suspend function value bound to one repository and route
 * lease.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix

/** Function reference to the reroute-fix wait. */
internal class AwaitRerouteFixRef(
    private val repository: LiveThemeDataRepository,
    private val lease: LiveThemeDataRepository.RouteLease,
) : suspend () -> DeviceLocationFix? {
    override suspend fun invoke(): DeviceLocationFix? =
        CollectRoutePlansHelper.awaitRerouteFix(repository, lease)
}
