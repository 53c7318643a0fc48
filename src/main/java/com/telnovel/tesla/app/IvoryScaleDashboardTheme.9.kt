package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min

import com.telnovel.tesla.R

// Battery icon content: the tinted battery image is clipped to a fill window whose
// width follows the given scale, while the image itself keeps the full box size.
@Composable
private fun BoxWithConstraintsScope.IvoryScaleBatteryIconContent(
    scale: Float,
    tint: Color,
) {
    // With maxWidth 100dp and scale 0.5, the fill is about 37.3dp wide.
    val contentWidth = maxWidth * 0.74516654f * scale
    val contentHeight = maxHeight * 0.7000001f
    val insetX = maxWidth * 0.069863774f
    val insetY = maxHeight * 0.1499864f
    // Capping at half the width keeps the corners valid when a low scale makes the fill narrow.
    val notchInteriorCorner = min(contentHeight * 0.11f, contentWidth * 0.5f)

    Box(
        modifier = Modifier
            .offset(insetX, insetY)
            .requiredSize(contentWidth, contentHeight)
            .clip(RoundedCornerShape(notchInteriorCorner)),
    ) {
        // The image is offset back by the insets and sized to the full box, so each fill level
        // reveals the matching part of the full battery drawing instead of a squeezed copy.
        Image(
            painter = painterResource(R.drawable.blue_orbit_battery),
            contentDescription = null,
            modifier = Modifier
                .wrapContentSize(Alignment.TopStart, true)
                .offset(-insetX, -insetY)
                .requiredSize(maxWidth, maxHeight),
            contentScale = ContentScale.FillBounds,
            colorFilter = ColorFilter.tint(tint),
        )
    }
}

@Composable
private fun IvoryScaleFrame(
    rect: IvoryScaleRect,
    alignment: Alignment,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            .offset(rect.x.dp, rect.y.dp)
            .requiredSize(rect.width.dp, rect.height.dp),
        contentAlignment = alignment,
    ) {
        content()
    }
}

private fun setIvoryScaleNavigationTextState(
    state: MutableFloatState,
    value: Float,
) {
    state.floatValue = value
}
