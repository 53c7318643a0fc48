/*
 * Plays the TESLA_CIRCLE reveal: mode and a captureBrandFrame image of the picker are set,
 * progress animates 0 to 1, then finally restores NONE and clears the image.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer

private suspend fun runBrandReveal(
    progress: Animatable<Float, AnimationVector1D>,
    pickerLayer: GraphicsLayer,
    mode: MutableState<BrandRootTransition>,
    pickerImage: MutableState<ImageBitmap?>,
    reducedMotion: MutableState<Boolean>,
) {
    progress.snapTo(0f)
    // Set before the try, so the finally block resets it even if the capture throws.
    mode.value = BrandRootTransition.TESLA_CIRCLE
    try {
        pickerImage.value = captureBrandFrame(pickerLayer)
        // Reduced motion shortens the run from 550 ms to 180 ms.
        progress.animateTo(
            1f,
            tween(
                durationMillis = if (reducedMotion.value) 180 else 550,
                easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f),
            ),
        )
    } finally {
        mode.value = BrandRootTransition.NONE
        pickerImage.value = null
    }
}
