/*
 * Supplies an IDE preview that renders VehicleFinderContent with a fixed available state, a GCJ-02
 * coordinate, an address, an update label and a bearing, plus granted location capability and idle
 * execution.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.telnovel.tesla.auth.TeslaCapabilityDecision
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate

@Preview
@Composable
private fun VehicleFinderSamplePreview() {
    val state = VehicleFinderUiState(
        loadState = VehicleFinderLoadState.AVAILABLE,
        coordinate = MapCoordinate(31.2304, 121.4737, CoordinateSystem.GCJ02),
        address = "上海市浦东新区世纪大道 100 号",
        updatedAtLabel = "09:42",
        bearingDegrees = 186.0,
    )
    // Both callbacks are no-ops because the preview has nothing to navigate to or execute.
    VehicleFinderContent(
        state = state,
        locationCapability = TeslaCapabilityDecision.Granted,
        executionState = VehicleControlExecutionState.Idle,
        onBack = {},
        onAction = {},
    )
}
