package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts

private val IvoryScaleForeground = Color(0xFF090A08)
private val IvoryScaleTrack = Color(0xFFC8C5BD)
private val IvoryScaleAccent = Color(0xFFFF3A20)
private val IvoryScaleWarning = Color(0xFFCA251A)


/**
 * Draws the ruler ticks and the 0 to 160 labels. When the value is known it also draws the
 * progress bar and marker. overLimit only changes the bar colour.
 */
@Composable
private fun IvoryScaleRuler(
    layout: IvoryScaleLayout,
    progress: Float,
    known: Boolean,
    overLimit: Boolean,
    density: Density,
) {
    val ruler = layout.ruler

    // Anything drawn outside the ruler's box is clipped.
    Box(
        modifier = Modifier
            .offset(ruler.x.dp, ruler.y.dp)
            .requiredSize(ruler.width.dp, ruler.height.dp)
            .clipToBounds(),
    ) {
        // Geometry is worked out in unscaled units (the ruler size divided by layout.scale). It
        // becomes pixels through layout.scale times density, so scale 1.5 at density 2 gives 3 px
        // per unit.
        val drawRuler: DrawScope.() -> Unit = {
            val pixelScale = layout.scale * density.density
            val rulerWidth = ruler.width / layout.scale
            val rulerHeight = ruler.height / layout.scale
            val geometry = ivoryScaleRulerGeometry(
                width = rulerWidth,
                height = rulerHeight,
                progress = progress,
            )
            val baseline = size.height
            val minorStroke = pixelScale * 0.75f
            val majorStroke = pixelScale * 0.75f

            repeat(96 + 1) { index ->
                val x = ivoryScaleTickX(rulerWidth, index, 96) * pixelScale
                // The 97 minor ticks mark 96 equal steps and run from 30% of the height down to
                // the bottom edge.
                drawLine(
                    color = IvoryScaleTrack,
                    start = Offset(x, baseline * 0.30f),
                    end = Offset(x, baseline),
                    strokeWidth = minorStroke,
                    cap = StrokeCap.Butt,
                )
            }
            repeat(8 + 1) { index ->
                val x = ivoryScaleTickX(rulerWidth, index, 8) * pixelScale
                // The 9 major ticks come after the minor ones, so they are drawn on top. Even ones
                // start at 27% and odd ones at 33%, and all end at 42%.
                val topRatio = if (index % 2 == 0) 0.27f else 0.33f
                drawLine(
                    color = IvoryScaleForeground,
                    start = Offset(x, baseline * topRatio),
                    end = Offset(x, baseline * 0.42f),
                    strokeWidth = majorStroke,
                    cap = StrokeCap.Butt,
                )
            }

            if (known) {
                val accent = if (overLimit) IvoryScaleWarning else IvoryScaleAccent
                drawRect(
                    color = accent,
                    topLeft = Offset(geometry.progress.x * pixelScale, geometry.progress.y * pixelScale),
                    size = Size(geometry.progress.width * pixelScale, geometry.progress.height * pixelScale),
                )
                // At zero progress the fading trail is skipped.
                if (progress > 0f) {
                    drawRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                accent.copy(alpha = 0.24f),
                                accent.copy(alpha = 0f),
                            ),
                            startX = geometry.trailing.x * pixelScale,
                            endX = (geometry.trailing.x + geometry.trailing.width) * pixelScale,
                        ),
                        topLeft = Offset(geometry.trailing.x * pixelScale, geometry.trailing.y * pixelScale),
                        size = Size(geometry.trailing.width * pixelScale, geometry.trailing.height * pixelScale),
                    )
                }
                // The marker is drawn last so it stays above the bar and the trail.
                drawRect(
                    color = IvoryScaleForeground,
                    topLeft = Offset(geometry.marker.x * pixelScale, geometry.marker.y * pixelScale),
                    size = Size(geometry.marker.width * pixelScale, geometry.marker.height * pixelScale),
                )
            }
        }

        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = drawRuler,
        )

        // The five labels read 0 to 160 in steps of 40.
        repeat(4 + 1) { index ->
            val labelX = ivoryScaleLabelLeft(ruler.width / layout.scale, index) * layout.scale
            // The two end labels sit against the outer edge of their box. The inner labels are
            // centred in it.
            val alignment = when (index) {
                0 -> Alignment.CenterStart
                4 -> Alignment.CenterEnd
                else -> Alignment.Center
            }
            Box(
                modifier = Modifier
                    .offset(labelX.dp, 0.dp)
                    .requiredSize((46f * layout.scale).dp, (24f * layout.scale).dp),
                contentAlignment = alignment,
            ) {
                // The font size is divided by fontScale, which cancels the system text-size
                // setting, so labels scale only with layout.scale. Tabular figures keep every
                // digit the same width.
                MaodouText(
                    text = (index * 40).toString(),
                    color = IvoryScaleForeground,
                    fontSize = (18f * layout.scale / density.fontScale).sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = MaodouFonts.text,
                    maxLines = 1,
                    style = TextStyle(
                        fontFamily = MaodouFonts.text,
                        fontFeatureSettings = "tnum",
                    ),
                )
            }
        }
    }
}
