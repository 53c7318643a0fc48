package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.FrostedGlassSurface
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

// Frosted glass button that shows an icon beside a label.
@Composable
private fun FinderCommandButton(
    backdrop: GraphicsLayer,
    backdropPosition: Offset,
    title: String,
    imageRes: Int,
    imageSize: Int,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The box fills its slot, so taps register over the whole glass card. When disabled, the card
    // is still drawn but ignores taps.
    Box(
        modifier = modifier
            .fillMaxSize()
            .maodouGlassCard(
                shape = RoundedCornerShape(24.dp),
                backdrop = backdrop,
                backdropPosition = backdropPosition,
                surface = FrostedGlassSurface.Overlay,
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled buttons stay visible but dim to 55% alpha. The icon tint and the label share
        // this one colour, so they always fade together.
        val contentColor = MaodouColors.mapOverlayPrimaryText.copy(alpha = if (enabled) 1f else 0.55f)
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label beside it already names the action, so the icon has no description of its
            // own. The tint recolours the drawable to the content colour, and imageSize is read as
            // dp.
            Image(
                painter = painterResource(id = imageRes),
                contentDescription = null,
                modifier = Modifier.size(imageSize.dp),
                colorFilter = ColorFilter.tint(contentColor),
            )
            MaodouText(
                text = title,
                color = contentColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
