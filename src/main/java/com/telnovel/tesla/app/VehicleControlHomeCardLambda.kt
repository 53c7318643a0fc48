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
    controls: List<*>,
    isLocked: Boolean,
    catalog: VehicleControlCatalog?,
    executionState: VehicleControlExecutionState,
    isBusy: Boolean,
    onExecute: (Any?) -> Unit,
) {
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
    )
}
