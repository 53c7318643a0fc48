/*
 * Supplies guidance with an optional start fix, taken from optionalPhoneFix for this repository
 * and lease.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix

internal class StartupFixFunction(
    private val repository: LiveThemeDataRepository,
    private val lease: LiveThemeDataRepository.RouteLease,
) : suspend () -> DeviceLocationFix? {
    override suspend fun invoke(): DeviceLocationFix? = optionalPhoneFix(repository, lease)
}
