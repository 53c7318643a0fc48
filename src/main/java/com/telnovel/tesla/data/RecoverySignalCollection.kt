/*
 * Passes every unit signal from the route engine's recoverySignals flow to a
 * RecoverySignalCollector bound to the repository.
 */
package com.telnovel.tesla.data

internal class RecoverySignalCollection(
    private val repository: LiveThemeDataRepository,
) {
    suspend operator fun invoke() {
        repository.routePlanner.engine.recoverySignals
            .collect(RecoverySignalCollector(repository))
    }
}
