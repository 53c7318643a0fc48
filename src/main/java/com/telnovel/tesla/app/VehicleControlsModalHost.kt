/*
 * Shows a full-screen dialog with a vehicle-controls sheet and a stack of child screens on top of
 * it. The routes list drives everything: a non-empty list slides the sheet up from the bottom, and
 * an empty list slides it back down. The dialog leaves composition only after that exit animation
 * has settled. The base screen is always drawn as AppRoute.VehicleControls, and the later routes
 * feed an AnimatedContent whose slide direction depends on how the child stack changed. A
 * composition local tells the base screen when pull-to-close may be allowed.
 */
package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

import com.telnovel.tesla.ui.components.FrostedBackdropHost
import com.telnovel.tesla.ui.parity.IosToastHost

/**
 * Defaults to false, so a reader outside this host never sees pull-to-close enabled.
 */
val LocalVehicleControlsPullToClose = staticCompositionLocalOf { false }

@Composable
internal fun VehicleControlsModalHost(
    routes: List<AppRoute>,
    onDismissRequest: () -> Unit,
    overlay: @Composable () -> Unit,
    content: @Composable (AppRoute) -> Unit,
) {
    // The remembered state survives recomposition, so each composition only retargets it and never
    // restarts the slide.
    val visibleState = remember { MutableTransitionState(false) }
    visibleState.targetState = routes.isNotEmpty()
    // Keeps the last non-empty stack so the exit animation still has something to show.
    val lastRoutes = remember { mutableStateOf(routes) }
    // This runs only after a composition is applied, and it skips empty lists, so the saved stack
    // is never wiped while the sheet slides out.
    SideEffect {
        if (routes.isNotEmpty()) {
            lastRoutes.value = routes
        }
    }
    // The host leaves composition only when the sheet is hidden, is also meant to stay hidden, and
    // is idle. While the exit slide is still running, the dialog stays in composition.
    if (!visibleState.currentState && !visibleState.targetState && visibleState.isIdle) return

    // The first route is covered by the base screen, so only later entries become children. For
    // example, [VehicleControls, A, VehiclePicker, B] gives [A, B].
    val childRoutes = (if (routes.isEmpty()) lastRoutes.value else routes)
        .drop(1)
        .filter { it !is AppRoute.VehiclePicker }
    val sheetAnimation = tween<IntOffset>(
        durationMillis = 350,
        easing = FastOutSlowInEasing,
    )
    // The dialog's own back-press and outside-click dismissal are turned off. Back is routed
    // through the BackHandler below to the same onDismissRequest.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        BackHandler(onBack = onDismissRequest)
        // The dialog's window is reached through the view's DialogWindowProvider parent. Setting
        // its dim to 0 removes the platform's dark scrim.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        SideEffect { dialogWindow?.setDimAmount(0f) }
        FrostedBackdropHost(
            overlay = {
                IosToastHost()
                overlay()
            },
            content = {
                AnimatedVisibility(
                    visibleState = visibleState,
                    modifier = Modifier.fillMaxSize(),
                    enter = slideInVertically(animationSpec = sheetAnimation) { it },
                    exit = slideOutVertically(animationSpec = sheetAnimation) { it },
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        val contentTransition = updateTransition(
                            targetState = childRoutes,
                            label = "vehicle_controls_child_navigation",
                        )
                        // Pull-to-close is allowed only with a single route, a fully shown and
                        // settled sheet, and no child screen showing or animating.
                        val canPullToClose = routes.size == 1 &&
                            visibleState.currentState &&
                            visibleState.isIdle &&
                            contentTransition.currentState.isEmpty() &&
                            !contentTransition.isRunning
                        CompositionLocalProvider(LocalVehicleControlsPullToClose provides canPullToClose) {
                            // The base screen is always composed under the children, whatever the
                            // first route actually is.
                            content(AppRoute.VehicleControls)
                        }
                        // contentKey is the top route, so a change that keeps the same top route
                        // swaps the content without running a transition.
                        contentTransition.AnimatedContent(
                            modifier = Modifier.fillMaxSize(),
                            contentKey = { it.lastOrNull() },
                            transitionSpec = remember(sheetAnimation) {
                                {
                                    // When the first child is pushed onto an empty stack, it
                                    // slides up from the bottom. When the last child is popped, it
                                    // slides down over the empty target, because
                                    // targetContentZIndex -1 draws the target beneath it.
                                    when {
                                        initialState.isEmpty() -> {
                                            slideInVertically(
                                                animationSpec = sheetAnimation,
                                                initialOffsetY = { it },
                                            ) togetherWith ExitTransition.None
                                        }

                                        targetState.isEmpty() -> {
                                            (EnterTransition.None togetherWith slideOutVertically(
                                                animationSpec = sheetAnimation,
                                                targetOffsetY = { it },
                                            )).apply { targetContentZIndex = -1f }
                                        }

                                        // On a pop, the revealed screen is drawn beneath and
                                        // slides in from a third of the width to the left, while
                                        // the leaving screen slides fully off to the right. For
                                        // example, on a 900 px width the revealed screen starts at
                                        // -300.
                                        targetState.size < initialState.size -> {
                                            (slideInHorizontally(
                                                animationSpec = sheetAnimation,
                                                initialOffsetX = { -it / 3 },
                                            ) togetherWith slideOutHorizontally(
                                                animationSpec = sheetAnimation,
                                                targetOffsetX = { it },
                                            )).apply { targetContentZIndex = -1f }
                                        }

                                        else -> {
                                            // Pushes and same-size replacements both land here.
                                            // The new screen enters from the right edge, and the
                                            // old one shifts a third of the width to the left.
                                            slideInHorizontally(
                                                animationSpec = sheetAnimation,
                                                initialOffsetX = { it },
                                            ) togetherWith slideOutHorizontally(
                                                animationSpec = sheetAnimation,
                                                targetOffsetX = { -it / 3 },
                                            )
                                        }
                                    }
                                }
                            },
                        ) { stack ->
                            stack.lastOrNull()?.let { content(it) }
                        }
                    }
                }
            },
        )
    }
}
