package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.data.obd.ObdState
import com.telnovel.tesla.model.MediaSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * Null snapshot shows the placeholder title and no artist line. A null bitmap is handled
 * separately, so a snapshot without art still shows text.
 */
@Composable
private fun OtherVehicleMusicCardContent(
    snapshot: MediaSnapshot?,
    bitmap: ImageBitmap?,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 14.dp, top = 6.dp, end = 14.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // 其他车：播放器源永远显示（"正在播放" 或真实源名）
        MaodouText(
            text = snapshot?.source?.takeIf { it.isNotBlank() } ?: stringResource(R.string.dashboard_music_now_playing),
            color = MaodouColors.primaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // weight(1f) gives this row all height left under the source label, so the cover and text
        // stay inside the card.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        color = MaodouColors.primaryText.copy(alpha = 0.08f),
                        shape = RoundedCornerShape(6.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Without art, a note glyph fills the same 48dp tinted box, so the text column
                // does not shift when art arrives.
                if (bitmap == null) {
                    MaodouText(
                        text = "♪",
                        color = MaodouColors.primaryText.copy(alpha = 0.65f),
                        fontSize = 28.sp,
                    )
                } else {
                    // Crop fills the square box and trims non-square art. The clip matches the 6dp
                    // corners of the background behind it.
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            // Takes the width left beside the 48dp cover, so long titles ellipsize instead of
            // pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                MaodouText(
                    text = snapshot?.displayTitle ?: "未播放音乐",
                    color = MaodouColors.primaryText,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                snapshot?.let {
                    MaodouText(
                        text = it.displayArtist,
                        color = MaodouColors.secondaryText,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Called during composition, this read is tracked, so the caller recomposes when the value
 * changes.
 */
private fun readSelection(state: State<VehicleBrandSelection>): VehicleBrandSelection = state.value

private fun readCatalogState(state: State<VehicleBrandCatalogState>): VehicleBrandCatalogState = state.value

private fun readObdState(state: State<ObdState>): ObdState = state.value
