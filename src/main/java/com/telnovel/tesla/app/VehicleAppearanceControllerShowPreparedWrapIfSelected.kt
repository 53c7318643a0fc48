/*
 * Hands an already prepared wrap straight to the renderer's showWrap.
 */
package com.telnovel.tesla.app

internal suspend fun VehicleAppearanceController.showPreparedWrapOnRenderer(
    renderer: VehicleAppearanceRenderer,
    prepared: PreparedVehicleWrap,
) {
    renderer.showWrap(prepared)
}
