/*
 * Plays a 400 ms modal-dismiss transition, holding captureBrandFrame results for both layers in
 * state while mode is MODAL_DISMISS and progress runs 0 to 1.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer

private suspend fun dismissBrandReveal(
    progress: Animatable<Float, AnimationVector1D>,
    pickerLayer: GraphicsLayer,
    rootLayer: GraphicsLayer,
    onDismissed: () -> Unit,
    pickerImage: MutableState<ImageBitmap?>,
    presenterImage: MutableState<ImageBitmap?>,
    mode: MutableState<BrandRootTransition>,
) {
    // Reset first so each run starts at 0.
    progress.snapTo(0f)
    try {
        pickerImage.value = captureBrandFrame(pickerLayer)
        presenterImage.value = captureBrandFrame(rootLayer)
        mode.value = BrandRootTransition.MODAL_DISMISS
        progress.animateTo(1f, tween(durationMillis = 400, easing = BrandModalDismissEasing))
        // Reached only if animateTo completes; on cancellation it throws, skipping this call while
        // finally still resets mode and images.
        onDismissed()
    } finally {
        mode.value = BrandRootTransition.NONE
        pickerImage.value = null
        presenterImage.value = null
    }
}
