/*
 * Delegates profile restoring to profileRecovery, passing the graph and the ownsPresentation check
 * through unchanged.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.MainAppDependencies

internal suspend fun MainActivity.restoreProfile(
    graph: MainAppDependencies,
    ownsPresentation: () -> Boolean,
) {
    profileRecovery.restore(graph, ownsPresentation)
}
