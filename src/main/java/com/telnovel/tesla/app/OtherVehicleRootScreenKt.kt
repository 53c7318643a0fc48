package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
private fun OtherVehicleMapCard(
    state: AppUiState,
    onSavedPlaceClick: (AddressSavedPlaceKind) -> Unit,
    modifier: Modifier = Modifier,
) {
    val homePlace by rememberUpdatedState(state.themeData.homePlace)
    val workPlace by rememberUpdatedState(state.themeData.workPlace)

    Row(modifier = modifier) {
        MaodouGlassCard(
            onClick = { onSavedPlaceClick(AddressSavedPlaceKind.HOME) },
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HomeTabIcon(AppDestination.HOME, true, Modifier.size(20.dp))
                MaodouText(
                    text = if (homePlace == null) "家" else "回家",
                    color = MaodouColors.primaryText,
                    fontSize = 16.sp,
                )
            }
        }
        MaodouGlassCard(
            onClick = { onSavedPlaceClick(AddressSavedPlaceKind.WORK) },
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Kept at 20dp to match the home icon, so both cards line up.
                Canvas(modifier = Modifier.size(20.dp)) {
                    // Briefcase: filled body with an outlined handle on top.
                    val color = MaodouColors.primaryText
                    // The body runs from 8% to 92% of the width and from 30% to 87% of the height.
                    // On the 20dp canvas that is 16.8dp wide, from y = 6dp to y = 17.4dp.
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(size.width * 0.08f, size.height * 0.3f),
                        size = Size(size.width * 0.84f, size.height * 0.57f),
                        cornerRadius = CornerRadius(size.width * 0.1f, size.width * 0.1f),
                    )
                    // The handle spans 35%–65% of the width and 10%–35% of the height. Its bottom
                    // edge overlaps the body's top (30%) so the two shapes join. The stroke is 8%
                    // of the width, 1.6dp at 20dp.
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(size.width * 0.35f, size.height * 0.1f),
                        size = Size(size.width * 0.3f, size.height * 0.25f),
                        cornerRadius = CornerRadius(size.width * 0.06f, size.width * 0.06f),
                        style = Stroke(width = size.width * 0.08f),
                    )
                }
                // Same rule as the home card, keyed on the saved work place.
                MaodouText(
                    text = if (workPlace == null) "公司" else "去公司",
                    color = MaodouColors.primaryText,
                    fontSize = 16.sp,
                )
            }
        }
    }
}

@Composable
private fun OtherVehicleMusicCard(
    state: AppUiState,
    modifier: Modifier,
) {
    val snapshot = state.themeData.media
    val artwork = rememberMusicArtwork(snapshot)
    OtherVehicleHomeMediaCard(
        state.themeData,
        state.settings.speedUnit,
        modifier,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 9.dp, end = 5.dp, top = 1.dp, bottom = 1.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no artwork the image is skipped, but the spacer below still keeps an 8dp gap
            // before the title.
            artwork?.let { loadedArtwork ->
                Image(
                    bitmap = loadedArtwork,
                    contentDescription = "歌曲封面",
                    modifier = Modifier
                        .size(26.dp)
                        .clip(RoundedCornerShape(5.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The weight gives the title whatever width remains, and it is cut to one ellipsized
            // line.
            MaodouText(
                text = snapshot.title,
                color = MaodouColors.primaryText,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
