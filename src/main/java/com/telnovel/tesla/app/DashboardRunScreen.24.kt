/*
 * Composables for a full-screen dashboard run. A pill-shaped overlay button gives haptic feedback
 * and then runs its action. While active, the host effect keeps the screen on, darkens and hides
 * the system bars, and releases the lease and restores the navigation-bar appearance on dispose.
 * The runtime effect calls an activation callback on each resume when analytics conditions hold,
 * and hands data-lease setup and teardown to runtimeEffectsDisposable.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.ui.components.MaodouText

@Composable
private fun OverlayAction(label: String, onClick: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    val modifier = Modifier
        .width(180.dp)
        .height(44.dp)
        .clip(RoundedCornerShape(22.dp))
        .background(Color.White.copy(alpha = 0.14f))
        .border(1.dp, Color.White.copy(alpha = 0.22f), RoundedCornerShape(22.dp))
        .clickable {
            // The feedback is issued before the callback runs.
            haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
            onClick()
        }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        MaodouText(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun DashboardHostEffects(active: Boolean, showStatusBar: Boolean = false) {
    val context = LocalContext.current
    // Keyed on context so the lookup reruns only when the context changes; a null result makes the
    // effect below do nothing.
    val activity = remember(context) { context.findDashboardActivity() }
    // A change in any key disposes the previous setup, releasing the lease and restoring the
    // appearance, before applying it again.
    DisposableEffect(activity, active, showStatusBar) {
        if (active && activity != null) {
            val window = activity.window
            val keepScreenOn = KeepScreenOnWindowLease.acquire(window)
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            // Captured before the overrides below so onDispose can put it back.
            val previousAppearance = insetsController.isAppearanceLightNavigationBars
            // Hidden bars reappear briefly on a swipe instead of staying shown.
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = false
            // Optionally keep the status bar; navigation bars are always hidden.
            if (showStatusBar) {
                insetsController.show(WindowInsetsCompat.Type.statusBars())
                insetsController.hide(WindowInsetsCompat.Type.navigationBars())
            } else {
                insetsController.hide(WindowInsetsCompat.Type.systemBars())
            }
            // Runs when the screen becomes inactive, leaves composition or gets new keys.
            onDispose {
                keepScreenOn.close()
                insetsController.isAppearanceLightNavigationBars = previousAppearance
            }
        } else {
            // Nothing was acquired, so there is nothing to undo.
            onDispose {}
        }
    }
}

@Composable
private fun DashboardRuntimeEffects(
    themeId: String,
    active: Boolean,
    dataLeaseEnabled: Boolean,
    requirements: Set<ThemeDataRequirement>,
    analyticsHostVisible: Boolean,
    onLiveRuntimeActivated: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The running coroutine always calls the latest lambda, and a new lambda from the caller does
    // not restart it.
    val currentActivation = rememberUpdatedState(onLiveRuntimeActivated)
    // All four must hold; for example, an empty requirements set keeps it false, so no activation
    // happens.
    val analyticsOwnerActive = active &&
        analyticsHostVisible &&
        dataLeaseEnabled &&
        requirements.isNotEmpty()
    // While analytics is active, activation runs each time the lifecycle reaches RESUMED.
    LaunchedEffect(lifecycleOwner, analyticsOwnerActive, themeId) {
        if (analyticsOwnerActive) {
            // Suspends until the effect is cancelled. The block runs each time the lifecycle
            // reaches RESUMED, so returning from a pause calls activation again.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                currentActivation.value()
            }
        }
    }
    DisposableEffect(lifecycleOwner, active, dataLeaseEnabled, requirements, themeId) {
        // Passes the DisposableEffectScope so the helper can build the onDispose result itself.
        runtimeEffectsDisposable(active, dataLeaseEnabled, requirements, lifecycleOwner, themeId, this)
    }
}
