/*
 * Draws a thin battery-level bar and, when the editor supplies a display percent, lays a slider
 * for choosing the charging limit over it. The slider reads its value from the editor and passes
 * each drag to editor.change. It commits through editor.finish with onSetLimit, both when a drag
 * ends and from the accessibility set-progress action. While the editor holds a pending percent,
 * the slider is shown disabled and ignores input.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeChargingLimitControl(
    batteryPercent: Double,
    editor: HomeChargingLimitEditor,
    enabled: Boolean,
    onSetLimit: (Int) -> Boolean,
    modifier: Modifier = Modifier
) {
    // The outer box is 32dp tall so the 6dp battery bar and the 32dp slider share one centred row.
    Box(
        modifier = modifier.height(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Color.White.copy(alpha = 0.10f))
                .semantics {
                    // The bar announces the battery level rounded to a whole percent, e.g. 74.6 is
                    // read as 75.
                    contentDescription = "电池电量 ${batteryPercent.roundToInt()}%"
                }
        ) {
            // The fill width is the battery fraction clamped to 0..1, so 75.0 gives 0.75, 130.0
            // gives 1 and -5.0 gives 0.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth((batteryPercent / 100.0).toFloat().coerceIn(0f, 1f))
                    .background(MaodouColors.chargingProgress)
            )
        }

        // A null display percent hides the slider entirely and leaves only the battery bar.
        val displayPercent = editor.displayPercent
        if (displayPercent != null) {
            // A pending value blocks further input until the editor clears it, so a second limit
            // cannot be sent while one is in flight.
            val sliderEnabled = enabled && editor.pendingPercent == null
            // Keeps the slider's touch target at the 32dp row height instead of the larger default
            // minimum.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 32.dp) {
                Slider(
                    value = displayPercent.toFloat(),
                    onValueChange = editor::change,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(32.dp)
                        .clearAndSetSemantics {
                            // The slider's own semantics are replaced, so screen readers get only
                            // this label, state, range and action.
                            contentDescription = "充电上限"
                            // The spoken state is the shown percent, with an extra note appended
                            // only while a value is pending.
                            stateDescription = "${displayPercent}%${if (editor.pendingPercent != null) "，正在设置" else ""}"
                            progressBarRangeInfo = ProgressBarRangeInfo(
                                current = displayPercent.toFloat(),
                                range = 50f..100f,
                                steps = 49
                            )
                            if (!sliderEnabled) disabled()
                            // Runs change then finish in one step, like a drag followed by
                            // release; a disabled slider or a non-finite value returns false, so
                            // the action is reported as not handled.
                            setProgress { value ->
                                if (sliderEnabled && value.isFinite()) {
                                    editor.change(value)
                                    editor.finish(onSetLimit)
                                    true
                                } else {
                                    false
                                }
                            }
                        },
                    enabled = sliderEnabled,
                    steps = 99,
                    // The progress bar behind the slider serves as its track; only a thin thumb is drawn.
                    thumb = {
                        Box(
                            modifier = Modifier
                                .size(width = 4.dp, height = 20.dp)
                                .background(Color.White, RoundedCornerShape(2.dp))
                        )
                    },
                    track = { },
                    valueRange = 0f..100f,
                    onValueChangeFinished = { editor.finish(onSetLimit) }
                )
            }
        }
    }
}
