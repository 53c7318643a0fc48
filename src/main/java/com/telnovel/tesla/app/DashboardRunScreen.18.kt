/*
 * Draws a full-width row of floating dashboard controls, with one slot at the start and one or two
 * slots at the end, pushed apart by SpaceBetween. Each slot is a fixed 44 dp box whose content
 * fades in and out over 250 ms as controlsVisible changes. The background picker slot exists only
 * when its callback is non-null. onAction is handed to the first and last slots' content.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp

@Composable
private fun FloatingDashboardControls(
    controlsVisible: Boolean,
    demoEnabled: Boolean,
    usePortraitInsets: Boolean,
    onOpenBackgroundPicker: (() -> Unit)?,
    onAction: (DashboardRunAction) -> Unit,
) {
    // Read once here because only the first slot's content takes it as a parameter.
    val hapticFeedback = LocalHapticFeedback.current
    // Portrait layouts keep clear of the status bar; landscape uses wider side margins.
    val rowModifier = if (usePortraitInsets)
        Modifier
            .statusBarsPadding()
            .padding(start = 12.dp, top = 12.dp, end = 16.dp)
    else
        Modifier.padding(start = 56.dp, top = 20.dp, end = 56.dp)
    Row(
        modifier = Modifier.fillMaxWidth().then(rowModifier),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The box keeps its 44 dp size while its content is faded out, so the slots do not
            // shift when the controls hide.
            Box(
                modifier = Modifier.size(44.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The same 250 ms tween is used in every slot, so all controls fade together when
                // controlsVisible flips.
                AnimatedVisibility(
                    visible = controlsVisible,
                    enter = fadeIn(tween(250)),
                    exit = fadeOut(tween(250)),
                ) {
                    FloatingControlsFirstContent(
                        hapticFeedback = hapticFeedback,
                        onAction = onAction,
                    )
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // When no picker callback is given, the slot is left out entirely and the end group
            // shrinks by 44 dp plus the 12 dp gap.
            if (onOpenBackgroundPicker != null) {
                Box(
                    modifier = Modifier.size(44.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    AnimatedVisibility(
                        visible = controlsVisible,
                        enter = fadeIn(tween(250)),
                        exit = fadeOut(tween(250)),
                    ) {
                        FloatingControlsPickerContent(
                            onOpenBackgroundPicker = onOpenBackgroundPicker,
                        )
                    }
                }
            }

            // This slot is always present, so it stays at the far end whether or not the picker
            // slot is shown.
            Box(
                modifier = Modifier.size(44.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                AnimatedVisibility(
                    visible = controlsVisible,
                    enter = fadeIn(tween(250)),
                    exit = fadeOut(tween(250)),
                ) {
                    FloatingControlsActionContent(
                        onAction = onAction,
                    )
                }
            }
        }
    }
}
