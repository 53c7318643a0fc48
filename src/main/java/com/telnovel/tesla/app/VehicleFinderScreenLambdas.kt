package com.telnovel.tesla.app

import androidx.compose.runtime.Composable

import com.telnovel.tesla.auth.TeslaCapabilityDecision
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate

internal object VehicleFinderScreenLambdas {
    /**
     * Fixed sample: AVAILABLE with a GCJ02 coordinate, Granted capability and Idle execution, so
     * the content renders without a live vehicle; both callbacks do nothing.
     */
    val lambda_169910635: @Composable () -> Unit = {
        val state = VehicleFinderUiState(
            loadState = VehicleFinderLoadState.AVAILABLE,
            location = MapCoordinate(31.2304, 121.4737, CoordinateSystem.GCJ02),
            locationText = "上海市浦东新区世纪大道 100 号",
            lastUpdatedAt = "09:42",
            heading = 186.0,
            speed = 38.0,
        )
        VehicleFinderContent(
            state = state,
            capabilityDecision = TeslaCapabilityDecision.Granted,
            executionState = VehicleControlExecutionState.Idle,
            onOpenDeveloperRouteSettings = {},
            onAction = {},
        )
    }
    
}
