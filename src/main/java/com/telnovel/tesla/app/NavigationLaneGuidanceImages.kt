/*
 * Decodes lane guidance images and converts each one to a monochrome ImageBitmap. File paths take
 * priority whenever the list is non-empty. Otherwise asset names are mapped to resources by
 * navigationGuidanceResource. Any exception gives null.
 */
package com.telnovel.tesla.app

import android.content.res.Resources
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.telnovel.tesla.model.LaneGuidanceSnapshot

internal fun navigationLaneGuidanceImages(
    snapshot: LaneGuidanceSnapshot,
    resources: Resources
): List<ImageBitmap>? =
    runCatching {
        val bitmaps = when {
            snapshot.imageFilePaths.isNotEmpty() ->
                snapshot.imageFilePaths.map { path -> BitmapFactory.decodeFile(path) }
            else -> snapshot.imageAssetNames.map { assetName ->
                navigationGuidanceResource(assetName)?.let { resource ->
                    BitmapFactory.Options().apply { inScaled = false }
                        .let { options -> BitmapFactory.decodeResource(resources, resource, options) }
                }
            }
        }
        // A single image, a failed decode or an unknown asset name makes the whole result null.
        bitmaps
            .takeIf { images -> images.size > 1 && images.all { it != null } }
            ?.filterNotNull()
            ?.map { navigationLaneMonochromeBitmap(it).asImageBitmap() }
    }.getOrNull()
