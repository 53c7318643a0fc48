/*
 * Draws a pair of landscape turn-signal icons that blink while either signal is on. Nothing is
 * drawn unless the caller passes active and the screen is resumed, or the code runs in a preview.
 * A lifecycle-scoped effect opens a SIGNALS subscription on resume and closes it on pause, stop or
 * disposal. The effect also sets the monitoring flag that gates drawing. The left and right flags
 * are read from the snapshot argument, and a coroutine flips the tint between bright and dim every
 * 367 ms.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import com.telnovel.tesla.data.ThemeDataSubscription
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
internal fun HomeLandscapeTurnSignals(
    snapshot: ThemeDataSnapshot,
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val inPreview = LocalInspectionMode.current
    // Keyed on lifecycleOwner and active, so the flag resets to false whenever either changes,
    // until the restarted effect reopens the subscription.
    var monitoring by remember(lifecycleOwner, active) { mutableStateOf(false) }
    DisposableEffect(lifecycleOwner, active, inPreview) {
        if (!active || inPreview) {
            // When inactive or in preview, no observer or subscription is registered, so disposal
            // has nothing to undo.
            return@DisposableEffect onDispose {}
        }

        var subscription: ThemeDataSubscription? = null

        fun start() {
            // addObserver replays lifecycle events up to the current state, so ON_RESUME can
            // follow the explicit resumed check below; this guard stops a second subscription from
            // being opened.
            if (!active || subscription != null) return
            subscription = DashboardThemeDataSubscriptions.coordinator.subscribe(
                setOf(ThemeDataRequirement.SIGNALS),
            )
            monitoring = true
        }

        fun stop() {
            // Can run repeatedly: a later call finds the subscription null and only rewrites the
            // flag.
            monitoring = false
            subscription?.close()
            subscription = null
        }

        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> start()
                // Both pause and stop release the subscription; whichever comes second is a no-op
                // apart from the flag.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> stop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            start()
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            stop()
        }
    }
    // Returning early emits no row at all, instead of dim icons. A preview skips the monitoring
    // requirement, so it can still render.
    if (!active || (!monitoring && !inPreview)) return

    // Comparing with true treats a null flag as off.
    val leftSignal = snapshot.leftTurnSignalActive == true
    val rightSignal = snapshot.rightTurnSignalActive == true
    val signalActive = leftSignal || rightSignal
    // Keyed on signalActive, so each blink run starts bright, and the frame resets to false when
    // signals go off. For example, the signal turns on and the frame is bright, then dim at 367
    // ms, then bright at 734 ms.
    var brightFrame by remember(signalActive) { mutableStateOf(signalActive) }

    // Blink the indicators while any turn signal is on.
    LaunchedEffect(signalActive) {
        // The loop ends when signalActive changes or the composable leaves, because either one
        // cancels this effect.
        while (signalActive && isActive) {
            delay(367)
            brightFrame = !brightFrame
        }
    }

    val signalColor = if (brightFrame) {
        MaodouColors.turnSignalIndicatorBright
    } else {
        MaodouColors.turnSignalIndicatorDim
    }

    // The 112 dp side padding is added inside the safe-drawing insets, and the 60 dp height
    // centers the 52 dp icons.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
            .padding(
                start = 112.dp,
                top = HomeLandscapeControlsTopSpacing,
                end = 112.dp,
                bottom = 0.dp,
            )
            .height(60.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.tesla_turn_signal_left),
            contentDescription = "左转向灯",
            modifier = Modifier
                .size(52.dp)
                .graphicsLayer {
                    // Alpha 0 hides the icon but keeps its 52 dp slot, so SpaceBetween keeps the
                    // other icon pinned to its own edge.
                    alpha = if (leftSignal) 1f else 0f
                }
                .semantics {
                    stateDescription = if (leftSignal) "开启" else "关闭"
                },
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(signalColor),
        )
        // The right indicator reuses the left drawable, mirrored horizontally.
        Image(
            painter = painterResource(R.drawable.tesla_turn_signal_left),
            contentDescription = "右转向灯",
            modifier = Modifier
                .size(52.dp)
                .graphicsLayer {
                    // A negative scale mirrors the image about the layer's center, so it stays in
                    // its slot.
                    scaleX = -1f
                    alpha = if (rightSignal) 1f else 0f
                }
                .semantics {
                    stateDescription = if (rightSignal) "开启" else "关闭"
                },
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(signalColor),
        )
    }
}
