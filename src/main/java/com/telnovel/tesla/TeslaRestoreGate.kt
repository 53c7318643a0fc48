/*
 * Runs Tesla profile restoration with retry for a non-null entry, checking the activity's safety
 * condition before starting and handing that same check to every restore attempt.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainAppDependencies
import com.telnovel.tesla.app.restoreTeslaProfilesWithRetry

internal class TeslaRestoreGate(
    private val activity: MainActivity,
    private val graph: MainAppDependencies,
) {
    suspend operator fun invoke(entry: Pair<String, Long>?) {
        if (entry == null || !activity.safeToRestoreTeslaProfiles(graph)) return
        restoreTeslaProfilesWithRetry {
            activity.profileRecovery.restore(
                graph,
                { activity.safeToRestoreTeslaProfiles(graph) },
            )
        }
    }
}
