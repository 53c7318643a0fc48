package com.telnovel.tesla.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import com.telnovel.tesla.model.VehicleControlCatalog

/**
 * Holds every argument of VehicleControlHomeCardContent so it can be passed where a ColumnScope
 * content body taking a Composer and change flags is expected. The captured values are fixed when
 * it is built.
 */
private class VehicleControlHomeCardLambda(
    private val onClick: () -> Unit,
    private val title: String,
    private val uiState: AppUiState,
    private val expanded: Boolean,
    private val onDismiss: () -> Unit,
    private val controls: List<*>,
    private val isLocked: Boolean,
    private val catalog: VehicleControlCatalog?,
    private val executionState: VehicleControlExecutionState,
    private val isBusy: Boolean,
    private val onExecute: (Any?) -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Only scope, composer and changed come from the caller.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        VehicleControlHomeCardContent(
            onClick = onClick,
            title = title,
            uiState = uiState,
            expanded = expanded,
            onDismiss = onDismiss,
            controls = controls,
            isLocked = isLocked,
            catalog = catalog,
            executionState = executionState,
            isBusy = isBusy,
            onExecute = onExecute,
            scope = scope,
            composer = composer,
            changed = changed,
        )
    }
}
