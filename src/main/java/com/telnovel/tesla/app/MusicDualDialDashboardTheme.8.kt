package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
private fun MusicDualDialLayoutContent(
    layout: MusicDualDialLayout,
    safeTop: Float,
    speedGauge: @Composable () -> Unit,
    music: @Composable () -> Unit,
    powerGauge: @Composable () -> Unit,
    laneGuidance: @Composable () -> Unit,
    modifier: Modifier,
) {
    // Keyed on layout and safeTop because the policy captures both. Without these keys, a changed
    // layout would keep placing children with the old values.
    val measurePolicy = remember(layout, safeTop) {
        // Children are read by index in the order the content lambda emits them: speed, music,
        // power, then the lane box. Each slot must emit exactly one layout node, or the indices
        // shift and measurables[3] may not exist.
        MeasurePolicy { measurables, constraints ->
            val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            val speed = measurables[0].measure(childConstraints)
            val media = measurables[1].measure(childConstraints)
            val power = measurables[2].measure(childConstraints)
            val guide = measurables[3].measure(childConstraints)
            // For example, maxHeight 800 px with centerYOffset 10 dp at density 2 gives centerY
            // 420.
            val centerY = constraints.maxHeight / 2 +
                (layout.centerYOffset * density).roundToInt()
            val spacing = (layout.horizontalSpacing * density).roundToInt()
            val verticalSpacing = (layout.verticalSpacing * density).roundToInt()
            val safeTopPixels = (safeTop * density).roundToInt()

            layout(constraints.maxWidth, constraints.maxHeight) {
                val speedX: Int
                val speedY: Int
                val mediaX: Int
                val mediaY: Int
                val powerX: Int
                val powerY: Int

                if (layout.landscape) {
                    val rowWidth = speed.width + spacing + media.width + spacing + power.width
                    // The whole row is centred. If rowWidth exceeds maxWidth, speedX goes negative
                    // and the row spills past both edges.
                    speedX = (constraints.maxWidth - rowWidth) / 2
                    speedY = centerY - speed.height / 2
                    mediaX = speedX + speed.width + spacing
                    mediaY = centerY - media.height / 2
                    powerX = mediaX + media.width + spacing
                    powerY = centerY - power.height / 2
                } else {
                    val column = speed.height + verticalSpacing + media.height +
                        verticalSpacing + power.height
                    speedX = (constraints.maxWidth - speed.width) / 2
                    speedY = centerY - column / 2
                    mediaX = (constraints.maxWidth - media.width) / 2
                    mediaY = speedY + speed.height + verticalSpacing
                    powerX = (constraints.maxWidth - power.width) / 2
                    powerY = mediaY + media.height + verticalSpacing
                }

                speed.place(speedX, speedY)
                media.place(mediaX, mediaY)
                power.place(powerX, powerY)

                // The lane guidance is centred horizontally on the music panel and vertically
                // between the upper limit and the top of the music panel.
                val topLimit = if (layout.landscape) safeTopPixels else speedY + speed.height
                val bottomLimit = mediaY
                // For example, in landscape, safeTopPixels 48 and mediaY 300 give guideCenterY
                // 174.
                val guideCenterY = (topLimit + bottomLimit) / 2
                guide.place(
                    x = mediaX + media.width / 2 - guide.width / 2,
                    y = guideCenterY - guide.height / 2,
                )
            }
        }
    }

    Layout(
        content = {
            speedGauge()
            music()
            powerGauge()
            Box(
                modifier = Modifier.size(layout.laneWidth.dp, layout.laneHeight.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The fixed-size Box around this gives the guide a size independent of its
                // content, which the centring above relies on.
                laneGuidance()
            }
        },
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}
