/*
 * Builds the selectable cards on an address detail panel: route cards show a travel duration over
 * a line with distance, traffic-light count and toll, and parking cards show a name over an
 * optional summary. Both kinds hand their content to one private card. That card fixes the size
 * and shape, adds a border and a radio-style indicator when selected, plays a haptic tick before
 * each click, and exposes a single merged accessibility node. The spoken description comes from
 * the caller, built with the same formatting helpers at the end of the file as the visible text,
 * so what is read and what is shown stay in step.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

import java.util.Locale

@Composable
internal fun DetailRouteCard(
    route: DrivingRouteCandidate,
    selected: Boolean,
    width: Dp,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The spoken text is the duration, a full-width comma, then the plain-text summary. For
    // example, 600 seconds becomes the duration text for ceil(600 / 60) = 10 minutes.
    val contentDescription = "${addressDetailDuration(route.durationSeconds)}，" +
        addressDetailRouteSummary(route)
    DetailChoiceCard(
        selected = selected,
        width = width,
        description = contentDescription,
        onClick = onClick,
        enabled = enabled
    ) {
        MaodouText(
            addressDetailDuration(route.durationSeconds),
            fontSize = 20.sp,
            lineHeight = 24.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaodouColors.mapOverlayPrimaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        // Optional parts are appended only when present and positive, so a null or zero
        // traffic-light count and a null or zero toll both disappear. Each inline placeholder key
        // must match a key in the inlineContent map below. Otherwise no content is drawn for it
        // and only its alternate text stands in.
        val summary = buildAnnotatedString {
            append(addressDetailDistance(route.distanceMeters))
            route.trafficLights
                ?.takeIf { it > 0 }
                ?.let {
                    appendInlineContent("gap", " ")
                    appendInlineContent("traffic", "红绿灯")
                    append(it.toString())
                }
            route.tollYuan
                ?.takeIf { it > 0.0 }
                ?.let {
                    appendInlineContent("gap", " ")
                    // %.0f rounds half up to a whole yuan, so 12.4 becomes ¥12 and 12.5 becomes
                    // ¥13. The fixed locale keeps the digits the same whatever the device locale
                    // is.
                    val toll = String.format(Locale.CHINA, "%.0f", it)
                    append("¥$toll")
                }
        }
        // Two lines are allowed because the distance, the light count and the toll can wrap inside
        // the narrow card.
        MaodouText(
            summary,
            fontSize = 12.sp,
            lineHeight = 14.sp,
            color = MaodouColors.mapOverlaySecondaryText,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            inlineContent = mapOf(
                "gap" to InlineTextContent(
                    Placeholder(
                        width = 6.sp,
                        height = 1.sp,
                        placeholderVerticalAlign = PlaceholderVerticalAlign.Center
                    )
                ) {},
                "traffic" to InlineTextContent(
                    Placeholder(
                        width = 9.sp,
                        height = 9.sp,
                        placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
                    )
                ) {
                    // The icon's canvas fills the 9sp square placeholder, and the icon scales the
                    // path to whatever size that turns out to be.
                    DetailTrafficLightIcon()
                }
            ),
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

@Composable
internal fun DetailParkingCard(
    parking: AddressPlace,
    selected: Boolean,
    width: Dp,
    onClick: () -> Unit
) {
    val summary = addressDetailParkingSummary(parking)
    // Blank parts are dropped before joining. A parking spot with a name and no summary is read as
    // the name alone, and if both are blank the description is empty.
    val contentDescription = listOf(parking.name, summary)
        .filter { it.isNotBlank() }
        .joinToString("，")
    DetailChoiceCard(
        selected = selected,
        width = width,
        description = contentDescription,
        onClick = onClick
    ) {
        MaodouText(
            parking.name,
            fontSize = 15.sp,
            lineHeight = 18.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaodouColors.mapOverlayPrimaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        // With a blank summary the card shows only the name, centred vertically in the
        // fixed-height card.
        if (summary.isNotBlank()) {
            MaodouText(
                summary,
                fontSize = 12.sp,
                lineHeight = 14.sp,
                color = MaodouColors.mapOverlaySecondaryText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
    }
}

/**
 * Shared shell for route and parking cards. It has a fixed 86dp height and a caller-chosen width,
 * and draws a 2dp border in the primary text colour only when selected. Clicks act as radio-button
 * selections and play a context-click haptic before calling onClick. When enabled is false the
 * card ignores clicks but still shows its selection state.
 */
@Composable
private fun DetailChoiceCard(
    selected: Boolean,
    width: Dp,
    description: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val shape = RoundedCornerShape(16.dp)
    Box(
        Modifier
            .width(width)
            .height(86.dp)
            .maodouGlassCard(shape = shape)
            .then(if (selected) Modifier.border(2.dp, MaodouColors.mapOverlayPrimaryText, shape) else Modifier)
            .clickable(
                enabled = enabled,
                role = Role.RadioButton,
                onClick = remember(haptic, onClick) {
                    {
                        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onClick()
                    }
                }
            )
            .semantics(mergeDescendants = true) {
                // Descendants are merged into this node, and the node carries the selected flag, a
                // Chinese selected or unselected state text and the caller's description. A screen
                // reader therefore announces one item per card.
                this.selected = selected
                stateDescription = if (selected) "已选择" else "未选择"
                this.contentDescription = description
            }
    ) {
        // The end padding of 38dp equals the indicator's 8dp padding, plus its 22dp size, plus
        // another 8dp, so text never runs under the indicator. Clearing the column's semantics
        // keeps the visible text from being read a second time next to the card description.
        Column(
            content = content,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp, top = 9.dp, end = 38.dp, bottom = 9.dp)
                .clearAndSetSemantics { },
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        )
        DetailSelectionIndicator(
            selected = selected,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .size(22.dp)
        )
    }
}

@Composable
private fun DetailSelectionIndicator(
    selected: Boolean,
    modifier: Modifier
) {
    // Semantics are cleared because selection is already reported by the card's own node.
    Canvas(modifier.clearAndSetSemantics { }) {
        if (selected) {
            // The radius is 0.42 of the smaller side, about 9.2dp in the 22dp box, leaving a small
            // margin inside the canvas.
            drawCircle(
                color = MaodouColors.mapOverlayPrimaryText,
                radius = size.minDimension * 0.42f
            )
            // Check-mark points are fractions of the canvas size, so the mark scales with the
            // indicator box.
            val check = Path().apply {
                moveTo(size.width * 0.32f, size.height * 0.52f)
                lineTo(size.width * 0.45f, size.height * 0.67f)
                lineTo(size.width * 0.69f, size.height * 0.34f)
            }
            drawPath(
                check,
                MaodouColors.dimText,
                style = Stroke(
                    width = 1.6.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        } else {
            // When unselected, only an outline ring of the same radius is drawn, so the
            // indicator's footprint does not change with selection.
            drawCircle(
                color = MaodouColors.sectionHeaderText,
                radius = size.minDimension * 0.42f,
                style = Stroke(width = 1.5.dp.toPx())
            )
        }
    }
}

@Composable
private fun DetailTrafficLightIcon() {
    // The path string is parsed once and kept across recompositions rather than on every draw.
    val icon = remember {
        PathParser().parsePathString(DetailTrafficLightPath).toPath()
    }
    Canvas(Modifier.fillMaxSize()) {
        // The path is defined on a 1024x1024 viewport and stretched to the canvas
        val sourceSize = 1024f
        // Width and height are scaled separately, so a non-square canvas would stretch the icon.
        // Using the zero pivot keeps the path's origin at the canvas's top-left corner.
        val scaleX = size.width / sourceSize
        val scaleY = size.height / sourceSize
        withTransform({
            scale(scaleX, scaleY, pivot = Offset.Zero)
        }) {
            drawPath(icon, MaodouColors.mapOverlaySecondaryText)
        }
    }
}

/**
 * SVG-style path data. DetailTrafficLightIcon is its only user, and PathParser reads it there.
 */
private const val DetailTrafficLightPath =
    "M511.943111 1023.943111a284.444444 284.444444 0 0 1-284.444444-284.444444v-455.111111a284.444444 284.444444 0 0 1 568.888889 0v455.111111a284.444444 284.444444 0 0 1-284.444445 284.444444z m227.498667-711.111111c0-133.575111-94.037333-236.088889-227.555556-236.088889s-227.555556 102.513778-227.555555 236.088889v398.222222c0 133.518222 94.037333 236.088889 227.555555 236.088889s227.555556-102.570667 227.555556-236.088889v-398.222222z m-236.999111 502.499556a85.333333 85.333333 0 1 1 0-170.780445 85.333333 85.333333 0 0 1 0 170.780445z m0-227.555556a85.333333 85.333333 0 1 1 0-170.723556 85.333333 85.333333 0 0 1 0 170.723556z m0-227.555556a85.333333 85.333333 0 1 1 0-170.780444 85.333333 85.333333 0 0 1 0 170.780444z"

/**
 * Negative seconds are clamped to zero, and any partial minute is rounded up. So 0 seconds gives 0
 * minutes, 60 gives 1, and 61 gives 2.
 */
internal fun addressDetailDuration(seconds: Double): String =
    formatAddressDuration(kotlin.math.ceil(seconds.coerceAtLeast(0.0) / 60.0).toInt())

internal fun addressDetailDistance(meters: Double): String = formatAddressDistance(meters)

/**
 * Plain-text twin of the annotated route summary, used for the spoken description. It applies the
 * same skip rules, and its parts are joined with spaces, for example the distance, then 红绿灯3, then
 * ¥15.
 */
internal fun addressDetailRouteSummary(route: DrivingRouteCandidate): String = listOfNotNull(
    addressDetailDistance(route.distanceMeters),
    route.trafficLights?.takeIf { it > 0 }?.let { "红绿灯$it" },
    route.tollYuan?.takeIf { it > 0.0 }?.let { "¥" + String.format(Locale.CHINA, "%.0f", it) },
).joinToString(" ")
