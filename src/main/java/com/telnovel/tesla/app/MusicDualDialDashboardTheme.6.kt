package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

// Translucent surface behind the cover art.
private val MusicDualDialArtworkSurface = Color.White.copy(alpha = 0.11f)
/**
 * Every size and font is multiplied by scale, so the layout keeps its proportions; at scale 1.5
 * the cover is 153dp square and the text column 246dp wide.
 */
@Composable
private fun MusicDualDialNowPlaying(
    title: String,
    artist: String,
    scale: Float,
    previewEnabled: Boolean,
    liveArtwork: ImageBitmap?,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size((102f * scale).dp)
                .clip(RoundedCornerShape((12f * scale).dp))
                .background(MusicDualDialArtworkSurface)
                .semantics {
                    // The description marks missing data only in the branch that draws the
                    // placeholder note, so a screen reader hears "no data" exactly when no cover
                    // is shown.
                    contentDescription = if (previewEnabled || liveArtwork != null) {
                        "专辑封面"
                    } else {
                        "专辑封面 暂无数据"
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Live artwork wins over the preview image, so enabling preview never hides a real
            // cover.
            if (liveArtwork != null) {
                // Child images pass a null description because the box's semantics already
                // describe the cover.
                Image(
                    bitmap = liveArtwork,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else if (previewEnabled) {
                Image(
                    painter = painterResource(R.drawable.music_dual_dial_preview_artwork),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // The note is 42.84/102, about 42%, of the artwork box at any scale, and is
                // centred despite the box's TopStart alignment.
                Image(
                    painter = painterResource(R.drawable.dashboard_music_note_vector),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size((42.84f * scale).dp),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(MaodouColors.mapOverlaySecondaryText)
                )
            }
        }

        Spacer(modifier = Modifier.height((20f * scale).dp))
        // Title and artist share a 164-unit width, wider than the 102-unit cover. One line with
        // ellipsis keeps long names from changing the column height. Font padding is turned off so
        // the 20 and 7 unit spacers set the real gaps.
        MaodouText(
            text = title,
            modifier = Modifier.width((164f * scale).dp),
            color = Color.White,
            fontSize = (20f * scale).sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        Spacer(modifier = Modifier.height((7f * scale).dp))
        MaodouText(
            text = artist,
            modifier = Modifier.width((164f * scale).dp),
            color = Color.White.copy(alpha = 0.60f),
            fontSize = (16f * scale).sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}
