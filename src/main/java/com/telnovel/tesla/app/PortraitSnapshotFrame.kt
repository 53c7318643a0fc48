/*
 * Waits until this texture is presented with the scene at rest. It then captures a bitmap only if
 * the renderer, visibility and texture size still match the snapshot key.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.view.TextureView
import androidx.compose.runtime.MutableState
import com.telnovel.tesla.vehiclelab.VehicleLabRenderer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first

internal suspend fun portraitSnapshotFrame(
    presentedSurfaces: MutableSharedFlow<TextureView>,
    scene: VehicleLabRenderer,
    key: VehicleAppearanceSnapshotKey,
    texture: TextureView,
    rendererState: MutableState<VehicleLabRenderer?>,
    visibleState: MutableState<Boolean>,
): Bitmap? {
    delay(80)
    presentedSurfaces.first { it === texture && scene.cameraAtDefaultPose && scene.controlsSettled }
    delay(1)
    // Everything is checked again after suspending, because the renderer, visibility or size may
    // have changed; any mismatch returns null.
    return if (
        scene === rendererState.value &&
        visibleState.value &&
        scene.cameraAtDefaultPose &&
        scene.controlsSettled &&
        key.width == texture.width &&
        key.height == texture.height
    ) capturePortraitSnapshot(texture) else null
}
