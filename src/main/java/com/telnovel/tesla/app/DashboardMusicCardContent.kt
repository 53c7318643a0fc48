/*
 * Draws one music card row from a theme snapshot: a square of cover art, or a dark placeholder box
 * when no bitmap is given, then a two-line text column. The text lines come from the snapshot's
 * media and fall back to fixed labels. contentScale sizes the artwork square and the gap between
 * the square and the text, while textScale sizes only the two text lines.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
fun DashboardMusicCardContent(
    snapshot: ThemeDataSnapshot,
    artwork: ImageBitmap?,
    contentScale: Float,
    textScale: Float,
) {
    // media may be null, and every later read uses safe calls, so a null media still draws the
    // placeholder box and the fallback texts.
    val media = snapshot.media

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp * contentScale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (artwork != null) {
            // Crop fills the whole square and trims the edges of non-square art; the 12.dp corner
            // radius does not scale.
            Image(
                bitmap = artwork,
                contentDescription = null,
                modifier = Modifier
                    .size(73.dp * contentScale)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The placeholder uses the same scaled size as the artwork, so the text column sits in
            // the same place either way.
            Box(
                modifier = Modifier
                    .size(73.dp * contentScale)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black.copy(alpha = 0.22f)),
                contentAlignment = Alignment.Center,
            ) {
                // This label stays at a fixed 12.sp and ignores textScale.
                MaodouText(
                    "音乐",
                    color = MaodouColors.mapOverlaySecondaryText,
                    fontSize = 12.sp,
                )
            }
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Fallback order is currentLyric, then a non-blank displayTitle, then a fixed label; a
            // lyric that is blank but not null is shown as it is.
            val currentLyric = media?.currentLyric
                ?: media?.displayTitle?.takeIf { it.isNotBlank() }
                ?: "暂无播放"
            MaodouText(
                text = currentLyric,
                color = MaodouColors.mapOverlayPrimaryText,
                fontSize = (17f * textScale).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or blank artist falls back to the same label shown in the placeholder box.
            val displayArtist = media?.displayArtist?.takeIf { it.isNotBlank() } ?: "音乐"
            MaodouText(
                text = displayArtist,
                color = MaodouColors.mapOverlaySecondaryText,
                fontSize = (14f * textScale).sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
