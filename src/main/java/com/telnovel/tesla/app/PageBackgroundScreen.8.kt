package com.telnovel.tesla.app

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
fun PageBackgroundImage(
    option: PageBackgroundOption,
    modifier: Modifier = Modifier,
    thumbnail: Boolean,
    onImage: ((ImageBitmap?) -> Unit)? = null,
) {
    val context = LocalContext.current
    val resourceId = if (thumbnail) option.thumbnailResource else option.imageResource
    // A thumbnail uses the full image file when there is no thumbnail file.
    val filePath = if (thumbnail) option.thumbnailFilePath ?: option.imageFilePath else option.imageFilePath
    val localUri = option.localImageUri
    // This is a remember key, so a new value re-decodes even when the path, URI and resource are
    // unchanged.
    val version = option.contentVersion
    // Try the file path first, then the local URI, then the bundled resource.
    val image = remember(localUri, filePath, resourceId, version) {
        filePath?.let { path ->
            runCatching { BitmapFactory.decodeFile(path)?.asImageBitmap() }.getOrNull()
        } ?: localUri?.let { uriString ->
            runCatching {
                val uri = Uri.parse(uriString)
                // File URIs are decoded from their path; other schemes go through the content
                // resolver.
                if (uri.scheme == "file") {
                    BitmapFactory.decodeFile(uri.path)?.asImageBitmap()
                } else {
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        BitmapFactory.decodeStream(stream)?.asImageBitmap()
                    }
                }
            }.getOrNull()
        } ?: resourceId?.let { resId ->
            runCatching {
                // inScaled is off, so the bitmap keeps its pixel size instead of being scaled for
                // screen density.
                BitmapFactory.decodeResource(
                    context.resources,
                    resId,
                    BitmapFactory.Options().apply { inScaled = false },
                )?.asImageBitmap()
            }.getOrNull()
        }
    }
    // Runs after every successful recomposition, so onImage may get the same image, or null, more
    // than once.
    SideEffect { onImage?.invoke(image) }
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = option.title,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(modifier = modifier.background(MaodouColors.primaryBackground))
    }
}

@Composable
private fun PageBackgroundDots(
    count: Int,
    selected: Int,
) {
    Row(
        modifier = Modifier.height(18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A selected index outside 0 until count highlights no dot.
        repeat(count) { index ->
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(
                        if (index == selected) {
                            MaodouColors.primaryText
                        } else {
                            MaodouColors.primaryText.copy(alpha = 0.28f)
                        },
                    ),
            )
        }
    }
}
