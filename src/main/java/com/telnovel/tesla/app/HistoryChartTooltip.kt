/*
 * Shows a one-line label and value tooltip in a non-focusable popup just above a point on a
 * history chart. The text is measured first, and its size sets the frosted box's width and height.
 * The box is centred on the anchor's x and clamped to the chart, and a position provider turns
 * that into window coordinates. A shared alpha animation drives both fade and slide, and each new
 * revision restarts it.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.telnovel.tesla.ui.components.FrostedGlassSurface
import com.telnovel.tesla.ui.components.MaodouFrostedGlass
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.measureMaodou
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
internal fun HistoryChartTooltip(
    label: String,
    value: String,
    anchor: Offset,
    chartWidth: Float,
    revision: Int,
) {
    val density = LocalDensity.current
    // Keyed on revision so each revision starts from a fresh value of 0, which makes the full
    // visible cycle 220 + 1580 + 180 = 1980 ms.
    val alpha = remember(revision) { Animatable(0f) }
    // Fade in, hold, then fade out each time the revision changes.
    LaunchedEffect(revision) {
        alpha.animateTo(1f, tween(220))
        delay(1_580)
        alpha.animateTo(0f, tween(180))
    }
    val textMeasurer = rememberTextMeasurer()
    val text = remember(label, value) {
        buildAnnotatedString {
            append("$label · ")
            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                append(value)
            }
        }
    }
    val textStyle = LocalTextStyle.current.copy(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
    )
    // Measured unwrapped on one line, matching the softWrap and maxLines given to MaodouText
    // below, so the box fits the rendered text.
    val textLayout = textMeasurer.measureMaodou(text, textStyle, softWrap = false, maxLines = 1)
    val textWidth = textLayout.size.width
    // The extra 36 dp covers the 18 dp start and end padding. The result stays between 72 dp and
    // the chart width plus 16 dp, and coerceAtLeast keeps that range valid for narrow charts. At
    // density 1, a 100 px text on a 300 px chart gives 136 px.
    val boxWidth = with(density) {
        (textWidth + 36.dp.toPx()).coerceIn(72.dp.toPx(), (chartWidth + 16.dp.toPx()).coerceAtLeast(72.dp.toPx()))
    }
    // The extra 32 dp covers the 12 dp top and 20 dp bottom padding.
    val boxHeight = with(density) { 32.dp.toPx() + textLayout.size.height }
    // The box may overhang the chart by 8 dp on each side. At density 1, with a 300 px chart, a
    // 136 px box and an anchor at x 280, the raw value 212 is clamped to 172.
    val boxLeftInChart = with(density) {
        (anchor.x - boxWidth / 2f).coerceIn(-8.dp.toPx(), (chartWidth - boxWidth + 8.dp.toPx()).coerceAtLeast(-8.dp.toPx()))
    }
    // Places the popup just above the anchor, kept inside the window horizontally and below the top edge.
    val positionProvider = remember(anchor, boxWidth, boxHeight, boxLeftInChart, density) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // Clamping to the window keeps the popup on screen even when the 8 dp chart
                // overhang would push it past an edge.
                val x = (anchorBounds.left + boxLeftInChart).roundToInt()
                    .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                // The bottom edge sits 4 dp above the anchor, and the top stays at least 8 dp
                // below the window top.
                val y = (anchorBounds.top + anchor.y - boxHeight - with(density) { 4.dp.toPx() })
                    .roundToInt()
                    .coerceAtLeast(with(density) { 8.dp.roundToPx() })
                return IntOffset(x, y)
            }
        }
    }
    Popup(
        popupPositionProvider = positionProvider,
        properties = PopupProperties(
            focusable = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        MaodouFrostedGlass(
            modifier = with(density) { Modifier.size(boxWidth.toDp(), boxHeight.toDp()) }
                .graphicsLayer {
                    this.alpha = alpha.value
                    translationY = 4.dp.toPx() * (1f - alpha.value)
                },
            liquidGlassShape = HistoryTooltipShape((anchor.x - boxLeftInChart)),
            surface = FrostedGlassSurface.Overlay,
        ) {
            MaodouText(
                text = text,
                modifier = Modifier.padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 20.dp),
                color = MaodouColors.primaryText,
                softWrap = false,
                maxLines = 1,
                style = textStyle,
            )
        }
    }
}
