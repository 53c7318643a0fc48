package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataSnapshot

/** Reroute gate: true once a reroute fix is available for the lease. */
internal class RerouteFixCheck(
    private val repository: LiveThemeDataRepository,
    private val lease: LiveThemeDataRepository.RouteLease,
) : suspend (ThemeDataSnapshot) -> Boolean {
    /**
     * The snapshot is ignored. The result depends only on whether rerouteFix finds a fix for the
     * lease.
     */
    override suspend fun invoke(snapshot: ThemeDataSnapshot) =
        CollectRoutePlansHelper.rerouteFix(repository, lease) != null
}
