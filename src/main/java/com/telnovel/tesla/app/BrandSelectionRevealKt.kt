package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun runBrandSelectionReveal(
    progress: Animatable<Float, AnimationVector1D>,
    install: () -> Unit,
    mode: MutableState<BrandRootTransition>,
    rootSize: MutableState<IntSize>,
) {
    // Reset progress and switch to the cover mode before install, so the new root starts fully
    // covered.
    progress.snapTo(0f)
    mode.value = BrandRootTransition.FIRST_HOME_COVER
    try {
        install()
        // Give the installed root up to 800 ms to report a measured size.
        withTimeoutOrNull(800L) {
            snapshotFlow { rootSize.value }.first { it.width > 0 && it.height > 0 }
        }
        // Wait two frames so the root is drawn before the fade starts; the timeout above lets it
        // proceed without a size.
        withFrameNanos { }
        withFrameNanos { }
        progress.animateTo(1f, tween(durationMillis = 200, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)))
    } finally {
        // Always clear the cover, even if cancelled or the animation throws.
        mode.value = BrandRootTransition.NONE
    }
}
