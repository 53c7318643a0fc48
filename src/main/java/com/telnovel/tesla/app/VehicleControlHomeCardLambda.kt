/*
 * Renders VehicleControlHomeCardContent inside a column: a title, a grid of control rows whose
 * slots may be null, lock, busy and execution state, and click, dismiss and execute callbacks.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.telnovel.tesla.model.VehicleControlCatalog

/**
 * Passes every argument on to VehicleControlHomeCardContent as a ColumnScope content body.
 */
@Composable
private fun ColumnScope.VehicleControlHomeCardLambda(
    onClick: () -> Unit,
    title: String,
    uiState: AppUiState,
    expanded: Boolean,
    onDismiss: () -> Unit,
    controls: List<List<RenderedVehicleControl?>>,
    isLocked: Boolean,
    catalog: VehicleControlCatalog?,
    executionState: VehicleControlExecutionState,
    isBusy: Boolean,
    onExecute: (RenderedVehicleControl) -> Unit,
) {
    // The arguments are positional and onClick, declared first, goes after isBusy; onClick and
    // onDismiss share the type () -> Unit, so swapping them would still compile.
    VehicleControlHomeCardContent(
        title,
        uiState,
        expanded,
        controls,
        isLocked,
        catalog,
        executionState,
        isBusy,
        onClick,
        onDismiss,
        onExecute,
    )
}
