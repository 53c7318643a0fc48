package com.telnovel.tesla.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.VehicleWrap
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import java.io.File

// One vehicle wrap tile: shows the wrap thumbnail if it can be loaded, otherwise the
// wrap name, with a loading sweep drawn over the whole tile.
@Composable
private fun WrapCell(
    wrap: VehicleWrap,
    selected: Boolean,
    loading: Boolean,
    thumbnailPath: String?,
    landscape: Boolean,
    onClick: () -> Unit,
) {
    // The same shape is shared by clip and border so the outline follows the rounded corners.
    val shape = RoundedCornerShape(12.dp)
    // In landscape the tile is drawn narrower than it is tall (width divided by height is below
    // 1); otherwise it is square.
    val aspect = if (landscape) 0.84745765f else 1f
    Box(
        modifier =
            Modifier
                .aspectRatio(aspect)
                .clip(shape)
                .background(Color.Transparent)
                .border(if (selected) 2.dp else 0.33.dp, if (selected) MaodouColors.lightBackground else OptionBorder, shape)
                .clickable(
                    role = Role.Button,
                    onClick = onClick,
                )
                .semantics(mergeDescendants = false) {
                    // The thumbnail passes a null description, so the tile itself announces the
                    // wrap name and its selected state.
                    contentDescription = wrap.name
                    this.selected = selected
                },
        contentAlignment = Alignment.Center,
    ) {
        // Decoded once per path; a missing or unreadable file falls back to the name text.
        val imageBitmap =
            remember(thumbnailPath) {
                thumbnailPath?.let { path ->
                    if (File(path).isFile) {
                        BitmapFactory.decodeFile(path)?.asImageBitmap()
                    } else {
                        null
                    }
                }
            }
        if (imageBitmap != null) {
            Image(
                bitmap = imageBitmap,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Long names are cut to two lines with an ellipsis so they stay inside the tile.
            MaodouText(
                wrap.name,
                modifier = Modifier.padding(8.dp),
                color = SectionText,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        // Drawn last, so it sits on top of the image or the name text, and matchParentSize keeps
        // it from changing the tile's measured size.
        WrapLoadingSweep(loading, Modifier.matchParentSize())
    }
}

private val SectionText: Color = MaodouColors.sectionHeaderText
private val OptionBorder: Color = MaodouColors.vehicleOptionBorder
