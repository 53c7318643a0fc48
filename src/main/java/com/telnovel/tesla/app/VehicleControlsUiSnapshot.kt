/*
 * Holds the controls screen's immutable UI state, including the session the loaded catalog belongs
 * to.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleControlCatalog

internal data class VehicleControlsUiSnapshot(
    val catalog: VehicleControlCatalog? = null,
    val catalogSession: SessionKey? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val execution: VehicleControlExecutionState = VehicleControlExecutionState.Idle,
    val homeActionPending: Boolean = false,
    val modalSelection: VehicleControlModalSelection? = null,
) {
    /**
     * A catalog stored for session A, when asked for with session B or null, gives null, so a
     * catalog from another session is never shown.
     */
    fun catalogFor(session: SessionKey?): VehicleControlCatalog? =
        catalog?.takeIf { session != null && session == catalogSession }
}
